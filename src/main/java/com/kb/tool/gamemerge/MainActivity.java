/*
 * Shows the game package's details and drives its installation from one screen. onCreate binds the
 * views, registers a package broadcast receiver and an RxBus subscription, then parses the
 * comma-separated key:value entries of assets/pkgInfo.txt on a worker thread. Back on the UI
 * thread the parsed fields fill the texts. If the package is already installed the button offers
 * to play; otherwise startInstall runs when storage suffices, possibly detouring through the
 * unknown-sources settings page, with onResume retrying it while waitingPermission is set. Install
 * results arrive as InstallEvent posts on RxBus and rewrite the status text and the button label,
 * and that label also decides what a click does.
 */
package com.kb.tool.gamemerge;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kb.tool.gamemerge.utils.ApkInstaller;
import com.kb.tool.gamemerge.utils.ConfirmDialog;
import com.kb.tool.gamemerge.utils.InstallEvent;
import com.kb.tool.gamemerge.utils.InstallUtils;
import com.kb.tool.gamemerge.utils.PackageChangeReceiver;
import com.kb.tool.gamemerge.utils.RxBus;
import com.quok.repairMaster3d.kbinstaller.R;

import java.io.InputStream;
import java.nio.charset.Charset;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 游戏安装器主界面: 读取包信息, 安装并启动游戏
 */
public class MainActivity extends AppCompatActivity {

    /**
     * app 名称
     */
    private String appName = "";
    /**
     * app 包名
     */
    private String packageName = "";
    /**
     * app 版本号
     */
    private String versionName = "";
    /**
     * app 大小
     */
    private String size = "";
    /**
     * Text of the minSdkInfo entry, shown as is, and only when versionName and size are both
     * present; stays empty if the entry is missing.
     */
    private String minSdkInfo = "";


    /**
     * 应用名称文本
     */
    private TextView appNameText;
    /**
     * 安装状态文本
     */
    private TextView statusText;
    /**
     * 版本文本和大小
     */
    private TextView versionSizeText;
    /**
     * 存储信息文本
     */
    private TextView storageText;

    private TextView minSdkText;

    /**
     * 图片
     */
    private ImageView tagImage;

    /**
     * install 按钮
     */
    private Button installButton;
    /**
     * 告知用户去授权对话框
     */
    private ConfirmDialog permissionDialog;

    /**
     * 等待授权标记
     */
    private boolean waitingPermission = false;

    /**
     * rx 监听安装状态事件的 disposables
     */
    private CompositeDisposable disposables;
    /**
     * apk 安装及卸载的广播接收器
     */
    private PackageChangeReceiver packageReceiver;


    /**
     * 读取 assets/pkgInfo.txt 信息
     */
    private void loadPkgInfo() {
        // A plain thread reads the asset off the UI thread. The five string fields are written
        // here and read in the runOnUiThread block, which is posted only after the parsing loop
        // has finished.
        new Thread() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                AssetManager assets = context.getAssets();
                // A missing asset or a read error lands in the catch below, which only prints the
                // trace, so the screen keeps the layout's texts and no install starts.
                try (InputStream inputStream = assets.open("pkgInfo.txt")) {
                    String content = InstallUtils.readStream(inputStream, Charset.forName("utf-8"));
                    // Entries are split on commas only and nothing is trimmed, so values can't
                    // contain commas and spaces stay in them:
                    // "appName:Foo,packageName:com.foo,versionName:1.0,size:500M" gives appName
                    // "Foo", size "500M" and so on.
                    String[] infos = content.split(",");
                    if (infos != null) {
                        for (String info : infos) {
                            // Each entry is matched by its key appearing anywhere in it, tested in
                            // this order, and the key text is then removed; a later entry with the
                            // same key overwrites an earlier one.
                            if (info.contains("appName:")) {
                                appName = info.replaceAll("appName:", "");
                            } else if (info.contains("packageName:")) {
                                packageName = info.replaceAll("packageName:", "");
                            } else if (info.contains("versionName:")) {
                                versionName = info.replaceAll("versionName:", "");
                            } else if (info.contains("size:")) {
                                size = info.replaceAll("size:", "");
                            } else if (info.contains("minSdkInfo:")) {
                                minSdkInfo = info.replaceAll("minSdkInfo:", "");
                            }

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty appName keeps the layout's placeholder text.
                                if (!TextUtils.isEmpty(appName)) {
                                    appNameText.setText(appName);
                                }
                                // Starts as true so a file without versionName or size still goes
                                // on to install.
                                boolean enoughSpace = true;
                                if (!TextUtils.isEmpty(versionName) && !TextUtils.isEmpty(size)) {
                                    versionSizeText.setText(versionName + "  /  " + size);
                                    String availableText = InstallUtils.getAvailableStorageText(MainActivity.this);
                                    storageText.setText(size + "/目前剩余" + availableText);
                                    minSdkText.setText(minSdkInfo);
                                    //检查空间是否足够
                                    enoughSpace = InstallUtils.hasEnoughSpace(MainActivity.this, size);
                                    if (enoughSpace) {
                                        tagImage.setImageDrawable(getDrawable(R.mipmap.erector_icon_correct));
                                    } else {
                                        tagImage.setImageDrawable(getDrawable(R.mipmap.erector_icon_error));
                                        statusText.setText("安装失败(储存空间不足)");
                                        // Showing the button with this label lets a click call
                                        // startInstall even though space looked short.
                                        installButton.setVisibility(View.VISIBLE);
                                        installButton.setText("手动安装");
                                    }
                                }
                                //如果已经安装判断直接显示打开
                                //否则空间足够时启动安装
                                if (InstallUtils.isPackageInstalled(MainActivity.this, packageName)) {
                                    statusText.setText("安装完成");
                                    installButton.setVisibility(View.VISIBLE);
                                    installButton.setText("开始玩");
                                } else if (enoughSpace) {
                                    startInstall();
                                }
                            }
                        });
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * 绑定视图
     */
    private void bindViews() {
        appNameText = findViewById(R.id.txtAppName);
        statusText = findViewById(R.id.txtInstalling);
        versionSizeText = findViewById(R.id.txtVerAndSize);
        storageText = findViewById(R.id.txtStorageInfo);
        minSdkText = findViewById(R.id.txtMinSDKInfo);
        tagImage = findViewById(R.id.imageTag);
        installButton = findViewById(R.id.btnInstall);
        // Stays hidden until a result, a refusal or the space check sets a label and shows it.
        installButton.setVisibility(View.INVISIBLE);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click action is chosen by the button's current label, so these strings must
                // match the labels set elsewhere in this class; a label such as "安装中..." matches
                // neither and the click does nothing.
                if (installButton.getText().toString().contains("开始玩")) {
                    InstallUtils.launchApp(MainActivity.this, packageName);
                } else if (installButton.getText().toString().contains("手动安装")) {
                    startInstall();
                }
            }
        });
        // Lets the layout draw under the status bar and asks for dark status-bar icons.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
    }

    /**
     * 开始安装
     */
    private void startInstall() {
        // Replaced right away by the waiting text when the permission is still missing.
        statusText.setText("游戏正在安装中...");
        // 8.0 以上版本,需要先请求获取安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = getPackageManager();
            // Reports whether the user allows this app to install unknown apps; it is checked on
            // every call, including the retry from onResume.
            boolean granted = pm.canRequestPackageInstalls();
            if (!granted) {
                statusText.setText("等待用户授权安装应用权限");
                // Kept in a field so its listeners can dismiss it and onDestroy can close it if it
                // is still showing.
                permissionDialog = new ConfirmDialog(this,
                        "安装应用权限获取",
                        getString(R.string.app_name) + "需要获取允许安装未知来源应用权限，用于为你安装该游戏应用。",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                permissionDialog.dismiss();
                                //跳转
                                String selfPackName = getPackageName();
                                // The package: URI opens the unknown-sources setting for this app
                                // itself rather than the general list.
                                Uri packageURI = Uri.parse("package:" + selfPackName);
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // Set after leaving so that onResume, which runs when the user
                                // returns, calls startInstall again.
                                waitingPermission = true;
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                permissionDialog.dismiss();
                                // Declining leaves the manual-install button so the user can
                                // restart the flow later.
                                statusText.setText("用户未授权安装应用权限");
                                installButton.setVisibility(View.VISIBLE);
                                installButton.setText("手动安装");
                            }
                        },
                        "去授权",
                        "取消");
                // Neither outside touches nor the back key close the dialog, so the user must pick
                // one of its two buttons.
                permissionDialog.setCanceledOnTouchOutside(false);
                permissionDialog.disableBackKey();
                permissionDialog.show();
            } else {
                // Cleared once granted so later onResume calls don't start a second install.
                waitingPermission = false;
                installButton.setText("安装中...");
                //执行安装
                ApkInstaller.getInstance(MainActivity.this).installAssets();
            }
        } else {      //8.0 以下,直接安装
            installButton.setText("安装中...");
            //执行安装
            ApkInstaller.getInstance(MainActivity.this).installAssets();
        }
    }

    /**
     * 注册广播接受器
     * 监听安装状态,卸载状态
     */
    private void registerReceivers() {
        //安装/卸载广播
        packageReceiver = new PackageChangeReceiver();
        // Package added and removed broadcasts carry the package as a package: data URI, so the
        // filter must declare that scheme or none of them match.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(packageReceiver, intentFilter);
        // Created before subscribing because onSubscribe adds the subscription to it straight
        // away.
        disposables = new CompositeDisposable();
        //rx 事件监听 apk 安装广播，更改安装状态文本
        RxBus.getInstance().observe(InstallEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<InstallEvent>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(InstallEvent event) {
                // Events are matched against packageName from pkgInfo.txt; for that package status
                // 1 offers to play and any other status offers manual install.
                if (event.getPackageName() != null && event.getPackageName().equals(packageName)) {
                    statusText.setText(event.getMessage());
                    installButton.setVisibility(View.VISIBLE);
                    if (event.getStatus() == 1) {
                        installButton.setText("开始玩");
                    } else {
                        installButton.setText("手动安装");
                    }
                } else {
                    statusText.setText("安装失败(可能是系统不支持)");
                    installButton.setVisibility(View.VISIBLE);
                    installButton.setText("手动安装");
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only printed; after onError this subscription receives no further
                // events.
                e.printStackTrace();
            }

            @Override
            public void onComplete() {

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: views must exist before loadPkgInfo's UI block uses them, and
        // the receiver and subscription must be in place before an install that loadPkgInfo may
        // start reports back.
        setContentView(R.layout.activity_main);
        //初始化控件
        bindViews();
        //注册广播接收器
        registerReceivers();
        //加载 assets/pkgInfo.txt 安装包及启动需要的信息
        loadPkgInfo();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops RxBus callbacks from touching the views of a destroyed activity.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
        // A dialog still showing is dismissed so its window isn't leaked with the activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        // Pairs with the registration in registerReceivers, which onCreate always calls.
        unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Also runs on first start, when waitingPermission is still false, so only a return from
        // the settings page retries the install.
        super.onResume();
        //从授权设置页返回后继续安装
        if (waitingPermission) {
            startInstall();
        }
    }
}
