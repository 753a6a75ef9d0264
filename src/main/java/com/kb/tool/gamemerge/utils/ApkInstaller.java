/*
 * Installs every APK file bundled in the app's assets as one package install through the platform
 * PackageInstaller. A single shared instance holds the application context, registers a broadcast
 * receiver for the install result action and runs each install on its own background thread.
 * installAssets first abandons this app's open sessions, then writes each asset into one new
 * session and commits it with a broadcast for that result action. Failures before or during commit
 * are posted to RxBus as an InstallEvent instead of being thrown.
 */
package com.kb.tool.gamemerge.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApkInstaller {

    @SuppressLint("StaticFieldLeak")
    private static ApkInstaller instance;
    /**
     * Application context, so the shared instance does not hold on to an Activity.
     */
    private Context context;
    private PackageInstaller installer;
    private InstallStatusReceiver receiver;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ApkInstaller(Context context) {
        this.context = context.getApplicationContext();
        installer = this.context.getPackageManager().getPackageInstaller();
        receiver = new InstallStatusReceiver();
        // The commit in installAssets broadcasts this same action string, so the install result
        // reaches InstallStatusReceiver.
        this.context.registerReceiver(receiver, new IntentFilter("action_sai_install_info"));
        instance = this;
    }

    /**
     * The constructor stores itself in instance, so only the first call builds an object and
     * registers the receiver.
     */
    public static ApkInstaller getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            return new ApkInstaller(context);
        }
    }

    /**
     * Leftover sessions from earlier attempts are dropped so that only the new session is pending;
     * a failure on one session is printed and the loop goes on.
     */
    private void abandonSessions() {
        for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            try {
                installer.abandonSession(session.getSessionId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public void installAssets() {
        // A single-thread executor runs installs one after another and off the caller's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                int counter = 0;
                PackageInstaller.Session session = null;
                abandonSessions();
                try {
                    AssetManager manager = context.getApplicationContext().getAssets();
                    String[] list = manager.list("");
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    sessionParams.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sessionParams.setInstallReason(PackageManager.INSTALL_REASON_USER);
                    }
                    int sessionId = installer.createSession(sessionParams);
                    session = installer.openSession(sessionId);
                    // Only names ending in .apk are written, each under a running number: assets
                    // a.apk, notes.txt, b.apk give entries 0.apk and 1.apk in one session.
                    for (String file : list) {
                        if (file.endsWith(".apk")) {
                            try (InputStream inputStream = manager.open(file);
                                 OutputStream outputStream = session.openWrite(String.format("%d.apk", counter++), 0, inputStream.available())
                            ) {
                                InstallUtils.copyStream(inputStream, outputStream);
                                // Flushes the written bytes to disk before the stream closes, so
                                // commit sees complete files.
                                session.fsync(outputStream);
                            }
                        }
                    }
                    Intent intent = new Intent("action_sai_install_info");
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                    // The result arrives later as the broadcast above, not as a return value.
                    session.commit(pendingIntent.getIntentSender());
                } catch (Exception e) {
                    // Any failure while creating, writing or committing is reported to the screen
                    // and discards the session
                    RxBus.getInstance().post(new InstallEvent(2, null, "安装失败"));
                    if (session != null) {
                        session.abandon();
                    }
                } finally {
                    // Runs after both commit and abandon, releasing the session handle either way.
                    if (session != null) {
                        session.close();
                    }
                }
            }
        });
    }

}
