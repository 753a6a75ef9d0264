/*
 * Checks the screen when the system cannot create an install session. The shadow makes every
 * createSession call throw IOException. With 1 GiB free and install permission granted, the app
 * tries to install on launch and hits that exception. It must then show the manual-install button
 * and the unsupported-system message.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.content.pm.PackageInstaller;

import com.quok.repairMaster3d.kbinstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.IOException;

import static com.kb.tool.gamemerge.AppStart.waitFor;
import static com.kb.tool.gamemerge.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 安装 (job 3): 系统无法创建安装会话时, 界面显示失败和 "手动安装"
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallErrorTest.NoSessionInstaller.class)
public class InstallErrorTest {

    @Implements(PackageInstaller.class)
    public static class NoSessionInstaller extends ShadowPackageInstaller {
        @Implementation
        @Override
        protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            throw new IOException("No space left on device");
        }
    }

    @Test
    public void sessionErrorShowsTheFailure() throws Exception {
        AppStart.setFreeSpace(1L << 30);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity activity = AppStart.launch().get();
        // launch returns once any status text appears, so the test waits until the button label
        // switches to manual install before checking the message.
        assertTrue(waitFor(() -> "手动安装".equals(text(activity, R.id.btnInstall))));
        assertEquals("安装失败(可能是系统不支持)", text(activity, R.id.txtInstalling));
    }
}
