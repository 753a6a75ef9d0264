/*
 * ImageView that paints its drawable with rounded corners of 12 dp. onDraw turns the drawable into
 * a bitmap, scales it through a BitmapShader so it covers the whole view, and fills a rounded
 * rectangle of the view's size with that shader.
 */
package com.kb.tool.gamemerge.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
@SuppressLint("AppCompatCustomView")
public class RoundImageView extends ImageView {

    private Paint paint;
    private int radius;
    private Matrix matrix;
    private BitmapShader shader;

    public RoundImageView(Context context) {
        this(context, null);
        initRadius(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initRadius(context);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRadius(context);
        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to nearest: 12 dp at density 2.625 is 31.5, plus 0.5 truncates to 32 px.
        return (int) (dpValue * scale + 0.5f);
    }


    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A BitmapDrawable's own bitmap is reused; other drawables are rendered into a new bitmap,
        // at the view's size when they report no intrinsic size, such as plain colors.
        int w = drawable.getIntrinsicWidth() <= 0 ? getWidth() : drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight() <= 0 ? getHeight() : drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private void initRadius(Context context) {
        radius = dpToPx(context, 12f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is never called, so scaleType and padding have no effect, and a null
        // drawable draws nothing.
        if (null != getDrawable()) {
            Bitmap bitmap = drawableToBitmap(getDrawable());
            // CLAMP repeats edge pixels wherever the scaled bitmap would fall short of the view.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 1f;
            if (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
                // 比例缩放
                float sx = (1f * getWidth()) / bitmap.getWidth();
                float sy = (1f * getHeight()) / bitmap.getHeight();
                // The larger factor makes the bitmap cover both sides: a 100×50 bitmap in a
                // 200×200 view gives sx 2, sy 4 and scale 4, so it is drawn 400×200 from the
                // top-left with the right part cut off.
                scale = Math.max(sx, sy);
            }
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            // 去绘制圆角，画布的大小就是imageView的宽高
            RectF rect = new RectF(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }
}
