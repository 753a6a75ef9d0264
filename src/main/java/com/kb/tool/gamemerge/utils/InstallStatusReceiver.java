/*
 * Turns installer result broadcasts into InstallEvent posts on RxBus, or hands a pending
 * confirmation to CallbackActivity. Only intents whose action is "action_sai_install_info" are
 * handled, and their PackageInstaller status extra picks the branch. Success posts status 1 and
 * any failure posts status 2 with a message from getErrorMessage, which MainActivity then shows.
 */
package com.kb.tool.gamemerge.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.kb.tool.gamemerge.CallbackActivity;

class InstallStatusReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals("action_sai_install_info")) {
            // A missing status extra reads as -999, which matches only the final else and maps to
            // the generic failure message.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);

            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                //需要用户确认安装
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                // STATUS_PENDING_USER_ACTION means the system needs the user's consent; the
                // confirm intent and the session id, or -1 if absent, go to
                // CallbackActivity.start.
                CallbackActivity.start(context, sessionId, confirmIntent);
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                // PackageChangeReceiver may post another status-1 event for the same package;
                // MainActivity then just sets the same texts again.
                RxBus.getInstance().post(
                        new InstallEvent(
                                1,
                                intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                                "安装成功"
                        ));
            } else {
                String otherPackageName = intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
                String message = getErrorMessage(status, otherPackageName);

                RxBus.getInstance().post(
                        new InstallEvent(
                                2,
                                intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                                message
                        ));
            }
        }
    }

    /**
     * Maps each PackageInstaller failure code to a message; unknown codes, including -999, give
     * the generic "安装失败".
     */
    public String getErrorMessage(int status, String otherPackageName) {
        String message;
        switch (status) {
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                message = "安装被中断(用户取消或者系统强制终止)";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                message = "安装受阻(相关权限是否开启)";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                message = "安装冲突(是否已经安装了同样包名的应用)";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                message = "该手机无法安装此包(最低系统版本要求是否符合)";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                message = "此安装包不可用(安装包是否损坏)";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                message = "手机内存空间不足";
                break;
            default:
                message = "安装失败";

        }
        return message;
    }
}
