/*
 * Value object that pairs a status code, a package name and a message; the constructor sets all
 * three once and afterwards they are only read through the getters.
 */
package com.kb.tool.gamemerge.utils;

/**
 * 安装/卸载状态事件, 经 RxBus 发送给主界面
 */
public class InstallEvent {

    /**
     * 1: 安装成功, 2: 安装失败, 3: 卸载成功
     */
    private int status;
    private String packageName;
    private String message;

    public InstallEvent(int status, String packageName, String message) {
        this.status = status;
        this.packageName = packageName;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMessage() {
        return message;
    }
}
