/*
 * Draws a two-colour image into the launched screen's imageTag and checks that it is scaled to
 * fill, cropped, and clipped with rounded corners.
 */
package com.kb.tool.gamemerge;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import com.quok.repairMaster3d.kbinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/**
 * 圆角图片 (job 9), 即界面的 imageTag
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundImageViewTest {

    @Test
    public void drawsTheImageCroppedToFillWithRoundCorners() throws Exception {
        ImageView view = AppStart.launch().get().findViewById(R.id.imageTag);
        // 左半红, 右半蓝, 高是宽的两倍: 按宽缩放才能铺满
        Bitmap image = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(image).drawRect(10, 0, 20, 40, blue);
        view.setImageBitmap(image);
        // With a view 100 wide, the image scales 5x to 100 by 200 and is cropped vertically, so x
        // 25 lands on red and x 75 on blue.
        int size = view.getWidth();
        Bitmap screen = Bitmap.createBitmap(size, view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));

        // A transparent top-left pixel shows the corner was rounded off.
        assertEquals(0, Color.alpha(screen.getPixel(0, 0)));
        assertEquals(Color.RED, screen.getPixel(size / 4, size / 2));
        assertEquals(Color.BLUE, screen.getPixel(size * 3 / 4, size / 2));
    }
}
