/*
 * Drives the install flow against Robolectric's PackageInstaller. launchAndCommit grants
 * permission, provides 1 GiB of free space and waits for the single session to be committed.
 * answer then plays the system's role by firing the app's own status PendingIntent with a status
 * and the session id. The test sends a success and then a storage failure to the same session and
 * checks the screen after each.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.quok.repairMaster3d.kbinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.kb.tool.gamemerge.AppStart.waitFor;
import static com.kb.tool.gamemerge.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 安装 (job 3) 及安装结果 (job 5)
 */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    /**
     * 像 Android 一样回复唯一的会话: 经安装器的状态 PendingIntent, 带状态和会话 id
     */
    static void answer(int status, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns the PendingIntent the app already registered for this action and
        // request code 0, or null if it never did.
        PendingIntent receiver = PendingIntent.getBroadcast(app, 0, new Intent("action_sai_install_info"), PendingIntent.FLAG_NO_CREATE);
        // Assumes exactly one session exists; with none, get(0) throws.
        int sessionId = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // send fills the given extras into the app's intent, so the receiver sees status and
        // session id just as when the system reports them.
        receiver.send(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId));
    }

    /**
     * 有安装权限时启动, 等到唯一的会话提交
     */
    static Activity launchAndCommit() throws Exception {
        AppStart.setFreeSpace(1L << 30);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = AppStart.launch().get();
        // Robolectric 在提交时立即回复, 不带状态
        assertTrue(waitFor(() -> "安装失败(可能是系统不支持)".equals(text(activity, R.id.txtInstalling))));
        // Exactly one session, so answer addresses the right one.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
        return activity;
    }

    @Test
    public void installResultReachesTheScreen() throws Exception {
        Activity activity = launchAndCommit();
        answer(PackageInstaller.STATUS_SUCCESS, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.samplegame"));
        assertTrue(waitFor(() -> "安装成功".equals(text(activity, R.id.txtInstalling))));
        assertEquals("开始玩", text(activity, R.id.btnInstall));

        answer(PackageInstaller.STATUS_FAILURE_STORAGE, new Intent().putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.samplegame"));
        assertTrue(waitFor(() -> "手机内存空间不足".equals(text(activity, R.id.txtInstalling))));
        assertEquals("手动安装", text(activity, R.id.btnInstall));
    }
}
