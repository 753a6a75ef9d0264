/*
 * Checks the pending-user-action path end to end. A committed session receives
 * STATUS_PENDING_USER_ACTION with a confirm intent, and the app starts CallbackActivity. That
 * activity opens the confirm intent for a result and finishes as soon as a result arrives.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.kb.tool.gamemerge.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 用户确认安装 (job 6)
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pendingUserActionOpensTheConfirmation() throws Exception {
        InstallTest.launchAndCommit();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        InstallTest.answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        // A one-element array lets the lambda store the started intent, since captured locals must
        // be effectively final.
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the queue, so the first non-null intent is the one
        // checked next.
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(CallbackActivity.class.getName(), started[0].getComponent().getClassName());

        Activity callback = Robolectric.buildActivity(CallbackActivity.class, started[0]).setup().get();
        Intent opened = shadowOf(callback).getNextStartedActivityForResult().intent;
        assertEquals(confirm.getAction(), opened.getAction());
        // RESULT_OK is sent here, but any result code reaches the same finish call.
        shadowOf(callback).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(callback.isFinishing());
    }
}
