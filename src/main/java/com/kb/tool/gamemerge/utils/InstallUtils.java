/*
 * Static helpers for the installer screen: measuring free external storage, reading streams,
 * checking and launching installed packages, and comparing a size text from pkgInfo.txt against
 * free space. hasEnoughSpace builds on getAvailableStorage, and readStream on copyStream.
 */
package com.kb.tool.gamemerge.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 工具类
 */
public class InstallUtils {
    /**
     * 可用储存空间字节 byte
     */
    public static Long getAvailableStorage(Context context) {
        // Free bytes are available blocks times block size, counting only blocks usable by apps,
        // e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        availableBlocks = stat.getAvailableBlocksLong();
        blockSize = stat.getBlockSizeLong();
        return availableBlocks * blockSize;
    }

    /**
     * stream 转字符串, 读取后关闭输入流
     */
    public static String readStream(InputStream input, Charset charset) throws IOException {
        // Declaring the passed stream as a resource closes it when reading ends or fails, so it
        // can't be read again after this call.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            InstallUtils.copyStream(source, output);
            // Decoding all bytes at once means a multibyte character is never split across buffer
            // reads.
            return new String(output.toByteArray(), charset);
        }
    }

    /**
     * 复制文件流
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Reads up to 1 MiB per call; the loop stops when read returns -1 at end of stream.
        byte[] buffer = new byte[1024 * 1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) > 0) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * 判断 app 是否已经安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            // A null or empty name counts as not installed without asking PackageManager.
            if (TextUtils.isEmpty(packageName)) {
                return false;
            }
            // An unknown package throws NameNotFoundException, caught below, so that case also
            // returns false.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info != null;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * 获取存储空间格式化后的字符串
     */
    public static String getAvailableStorageText(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize, availableBlocks;
        availableBlocks = stat.getAvailableBlocksLong();
        blockSize = stat.getBlockSizeLong();
        // Same free-byte count as getAvailableStorage, formatted by the platform Formatter into a
        // short locale-aware text.
        return Formatter.formatFileSize(context, availableBlocks * blockSize);
    }


    /**
     * 启动 app
     *
     * @param context     上下文
     * @param packageName 包名
     */
    public static boolean launchApp(Context context, String packageName) {
        // Returns false for a null name or a package without a launch intent, and true once
        // startActivity has been called.
        if (packageName != null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                    packageName);
            if (intent != null) {
                // reset package
                intent.setPackage(null);
                // FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context;
                // RESET_TASK_IF_NEEDED lets the system reset an existing task of that app when
                // bringing it forward.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
            } else {
                return false;
            }
            return true;
        }

        return false;
    }


    /**
     * 是否有足够的磁盘空间存放指定大小的文件
     *
     * @param size 空间大小(如: 500M)
     */
    public static boolean hasEnoughSpace(Context context, String size) {
        try {
            long fileSize = 0;
            // The unit is decided after lowercasing, m before g: "500M" gives 500 × 1024 × 1024 =
            // 524288000 bytes, "2G" gives 2147483648, and text with neither letter leaves fileSize
            // at 0.
            String formattedSize = size.toLowerCase();
            if (formattedSize.contains("m")) {
                // Anything not a whole number once the letter is removed, like "1.5G" or "500MB",
                // throws, and the catch returns true.
                fileSize = Long.parseLong(formattedSize.replaceAll("m", "")) * 1024 * 1024;
            } else if (formattedSize.contains("g")) {
                fileSize = Long.parseLong(formattedSize.replaceAll("g", "")) * 1024 * 1024 * 1024;
            }

            long availSize = getAvailableStorage(context);
            // Strictly greater, so free space exactly equal to the size counts as too little.
            return availSize > fileSize;
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

}
