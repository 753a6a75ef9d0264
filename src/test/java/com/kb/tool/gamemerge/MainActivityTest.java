/*
 * Covers the main screen under different device states: the package info shown at launch, and the
 * free-space rule that decides whether installing starts by itself. It also covers a game that is
 * already installed and the system's package added/removed broadcasts. Free space is set through
 * AppStart.setFreeSpace and install permission through the package manager shadow before each
 * launch. The text helpers read labels for assertions here and in the other test classes.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.tool.gamemerge.utils.InstallUtils;
import com.quok.repairMaster3d.kbinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static com.kb.tool.gamemerge.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 启动 (job 1 及空间规则), 已安装的游戏 (job 2), 安装/卸载广播 (job 7), 手动安装 (job 8)
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String GAME = "com.example.samplegame";
    private final Application app = RuntimeEnvironment.getApplication();

    static String text(Activity activity, int id) {
        // Casts the found view to TextView, so the id must name a TextView or a Button.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsThePackageInfo() throws Exception {
        AppStart.setFreeSpace(1L << 30);
        Activity activity = AppStart.launch().get();
        assertEquals("示例游戏", text(activity, R.id.txtAppName));
        assertEquals("1.0.0  /  50M", text(activity, R.id.txtVerAndSize));
        // The free-space text goes through Formatter.formatFileSize, so the expected string uses
        // the same locale formatting; 1L << 30 is 1 GiB.
        assertEquals("50M/目前剩余" + Formatter.formatFileSize(app, 1L << 30), text(activity, R.id.txtStorageInfo));
        assertEquals("Android 5.0 及以上", text(activity, R.id.txtMinSDKInfo));
    }

    @Test
    public void tooLittleSpaceStartsNoInstallUntilManualInstall() throws Exception {
        // 10L << 20 is 10 MiB, below the 50M package size, so launch must show the error icon and
        // create no session even with permission.
        AppStart.setFreeSpace(10L << 20);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = AppStart.launch().get();
        ImageView tag = activity.findViewById(R.id.imageTag);
        assertEquals(R.mipmap.erector_icon_error, shadowOf(tag.getDrawable()).getCreatedFromResId());
        assertEquals("安装失败(储存空间不足)", text(activity, R.id.txtInstalling));
        assertEquals("手动安装", text(activity, R.id.btnInstall));
        assertTrue(activity.findViewById(R.id.btnInstall).isShown());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertTrue(installer.getAllSessions().isEmpty());

        // With still only 10 MiB free, clicking manual install commits one session anyway.
        activity.findViewById(R.id.btnInstall).performClick();
        // Robolectric 在提交时立即回复, 不带状态
        assertTrue(waitFor(() -> "安装失败(可能是系统不支持)".equals(text(activity, R.id.txtInstalling))));
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void sizeThatCannotBeParsedCountsAsEnough() {
        AppStart.setFreeSpace(10L << 20);
        // As the test name states, a size string that cannot be parsed counts as enough, while 1G
        // is more than the 10 MiB free.
        assertTrue(InstallUtils.hasEnoughSpace(app, "1.5G"));
        assertFalse(InstallUtils.hasEnoughSpace(app, "1G"));
    }

    @Test
    public void installedGameShowsStartAndTheButtonLaunchesIt() throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        // Registers the game with a MAIN/LAUNCHER activity so the package manager can resolve a
        // launch intent for it.
        packageManager.installPackage(info);
        ComponentName game = new ComponentName(GAME, GAME + ".GameActivity");
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);

        Activity activity = AppStart.launch().get();
        assertEquals("安装完成", text(activity, R.id.txtInstalling));
        assertEquals("开始玩", text(activity, R.id.btnInstall));
        activity.findViewById(R.id.btnInstall).performClick();
        // The button starts the game's launcher component, not the installer.
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void packageBroadcastsChangeTheScreen() throws Exception {
        // 空间不足: 不会自动安装
        Activity activity = AppStart.launch().get();
        // Package broadcasts carry the package name in a package: data URI; adding the game
        // switches the screen to success and start.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        assertTrue(waitFor(() -> "安装成功".equals(text(activity, R.id.txtInstalling))));
        assertEquals("开始玩", text(activity, R.id.btnInstall));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        assertTrue(waitFor(() -> "卸载成功".equals(text(activity, R.id.txtInstalling))));
        assertEquals("手动安装", text(activity, R.id.btnInstall));

        // An added broadcast for a different package is expected to leave the failure text, not
        // success.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.game")));
        assertTrue(waitFor(() -> "安装失败(可能是系统不支持)".equals(text(activity, R.id.txtInstalling))));
    }
}
