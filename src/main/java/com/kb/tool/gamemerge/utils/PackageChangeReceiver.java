/*
 * Turns package added and removed broadcasts into InstallEvent posts on RxBus, with status 1 for
 * added and 3 for removed, taking the name from the "package:" data string.
 */
package com.kb.tool.gamemerge.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            RxBus.getInstance().post(new InstallEvent(1, intent.getDataString().replaceAll("package:", ""), "安装成功"));
        }
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            RxBus.getInstance().post(new InstallEvent(3, intent.getDataString().replaceAll("package:", ""), "卸载成功"));
        }
    }
}
