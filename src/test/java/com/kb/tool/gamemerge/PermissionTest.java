/*
 * Tests the path where the app lacks permission to install packages. Each test starts from
 * launchWithoutPermission, which keeps the shadow's default permission, launches, and expects a
 * waiting status and a permission dialog. The tests then either cancel the dialog or grant the
 * permission in settings and come back.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.quok.repairMaster3d.kbinstaller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.kb.tool.gamemerge.AppStart.waitFor;
import static com.kb.tool.gamemerge.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 没有安装权限时请求授权 (job 4)
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the grant test can pause and resume the same activity.
     */
    private ActivityController<? extends Activity> controller;
    private Dialog dialog;

    @Before
    public void launchWithoutPermission() throws Exception {
        AppStart.setFreeSpace(1L << 30);
        controller = AppStart.launch();
        assertEquals("等待用户授权安装应用权限", text(controller.get(), R.id.txtInstalling));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("安装应用权限获取", text(dialog, R.id.dialog_title));
    }

    @Test
    public void cancelLeavesManualInstallAndBackDoesNotClose() {
        // Back is sent as a down and up pair, like a real key press; the dialog must stay open.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("用户未授权安装应用权限", text(controller.get(), R.id.txtInstalling));
        assertEquals("手动安装", text(controller.get(), R.id.btnInstall));
    }

    @Test
    public void grantingInSettingsInstallsOnReturn() throws Exception {
        dialog.findViewById(R.id.dialog_confirm).performClick();
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent points at this app's own package so the user lands on its toggle.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granting is done on the shadow, then pause and resume imitate returning from settings,
        // which is when the app checks again and creates one session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertTrue(waitFor(() -> app.getPackageManager().getPackageInstaller().getAllSessions().size() == 1));
    }
}
