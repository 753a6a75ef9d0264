/*
 * Runs the app's manifest launcher activity under Robolectric with native graphics and dumps what
 * the user would see. start sets the emulated free space, and launch builds the activity and pumps
 * the main looper through waitFor until the status text appears. print then walks the view tree
 * and save renders each window to a PNG. The other test classes reuse setFreeSpace, launch and
 * waitFor as shared setup.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quok.repairMaster3d.kbinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * 启动: 在 Robolectric 中像 Android 一样启动清单里的启动界面, 打印界面显示的内容,
 * 并把窗口保存为 target/screen.png (对话框为 target/dialog.png). 不属于测试, 不做断言.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // 设备的剩余空间: 取这台机器的
        setFreeSpace(new File(".").getUsableSpace());
        Activity activity = launch().get();
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), "screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("对话框:");
            print(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "dialog.png");
        }
    }

    /**
     * 设定设备存储 (Robolectric 中默认为 0) 的剩余空间
     */
    public static void setFreeSpace(long bytes) {
        // Converts bytes to whole blocks, dropping any remainder. Total, free and available are
        // all set to the same count, so the whole volume appears free.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /**
     * 启动清单里的启动界面 (onCreate, onStart, onResume), 等到 pkgInfo.txt 读完显示出状态
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is read from the manifest, so this follows whichever activity is
        // declared as launcher rather than a fixed class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        TextView status = controller.get().findViewById(R.id.txtInstalling);
        // The status text stays empty until pkgInfo.txt has been read and its result posted to the
        // main thread, which only happens while waitFor pumps messages.
        waitFor(() -> status.length() > 0);
        return controller;
    }

    /**
     * 运行主线程的消息, 直到条件成立 (最多 10 秒): 后台线程和广播的结果都经主线程送到界面
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give roughly 10 seconds plus idle time. It returns false
        // on timeout instead of throwing, so callers assert on the result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static void print(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            String shown = view.isShown() ? "" : " (不显示)";
            String kind = view instanceof Button ? " [按钮]" : "";
            System.out.println("  " + name + kind + ": " + ((TextView) view).getText() + shown);
        }
    }

    private static void save(View view, String name) throws Exception {
        // Width and height come from the last layout, so the view must already be laid out, and
        // the target directory must exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  窗口图片: " + file.getPath());
    }
}
