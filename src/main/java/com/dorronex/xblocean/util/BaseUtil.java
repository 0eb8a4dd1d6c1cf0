/*
 * Static helpers for dealing with the rest of the phone: reading this app's version, checking for
 * and launching other installed apps, handing a downloaded APK to the system installer, opening an
 * app's page in a store, and deleting a file tree. Each method stands alone; the two store methods
 * share startMarket, which turns a failed start into false so a caller can try another store.
 */
package com.dorronex.xblocean.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class BaseUtil {

    /**
     * Any failure during the lookup yields "" rather than an exception.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only NameNotFoundException means absent; any other exception from the package manager
     * propagates to the caller.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Does nothing when the package has no launcher entry; NEW_TASK is required because context
     * may be a non-Activity context.
     */
    public static void startAppWithPackageName(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * url的文件名以format结尾时返回文件名，否则返回""
     */
    public static String resolveRemoteFilename(String url, String format) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return name.endsWith(format) ? name : "";
    }

    /**
     * 打开系统安装程序，targetSdk 24及以上通过FileProvider给出content uri
     */
    public static void startAppInstall(Activity cxt, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (cxt.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException when no provider with that authority covers the file's
            // directory.
            uri = FileProvider.getUriForFile(cxt, cxt.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        cxt.startActivity(intent);
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * 在应用市场marketPkg中打开appPkg的详情页，打开成功返回true
     */
    public static boolean launchAppDetail(Context cxt, String appPkg, String marketPkg) {
        // setPackage pins the intent to one store app; if that store is absent startActivity
        // throws and startMarket returns false.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
        intent.setPackage(marketPkg);
        return startMarket(cxt, intent);
    }

    public static boolean goToSamsungappsMarket(Context cxt, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName));
        intent.setPackage("com.sec.android.app.samsungapps");
        return startMarket(cxt, intent);
    }

    /**
     * NEW_TASK lets cxt be any Context, not only an Activity.
     */
    private static boolean startMarket(Context cxt, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            cxt.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any start failure, typically ActivityNotFoundException, is reported as false rather
            // than thrown.
            return false;
        }
    }

    /**
     * 删除文件或目录
     */
    public static void clear(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
            }
        }
        // Children are removed first because File.delete fails on a non-empty directory; its
        // boolean result is ignored, so a failed delete passes silently.
        file.delete();
    }
}
