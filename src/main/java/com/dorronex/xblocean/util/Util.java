/*
 * Two app-wide helpers built on BaseApplication.Instance: the channel name, read lazily from the
 * manifest and cached in Setting, and a toast that can be requested from any thread.
 */
package com.dorronex.xblocean.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorronex.xblocean.BaseApplication;
import com.dorronex.xblocean.Setting;

public class Util {

    /**
     * 渠道号，取自manifest的meta-data BaiduMobAd_CHANNEL，读一次后存在Setting中
     */
    public static String getChannel() {
        // The cache counts only once it holds a non-empty value, so an empty channel or a failed
        // read is tried again on the next call.
        if (TextUtils.isEmpty(Setting.BaiduMobAd_CHANNEL)) {
            try {
                ApplicationInfo info = BaseApplication.Instance.getPackageManager()
                        .getApplicationInfo(BaseApplication.Instance.getPackageName(), PackageManager.GET_META_DATA);
                // With no meta-data bundle info.metaData is null, which throws and lands in the
                // catch below.
                Setting.BaiduMobAd_CHANNEL = info.metaData.getString("BaiduMobAd_CHANNEL", "");
            } catch (Exception e) {
                // The failure is only logged; the method then returns whatever Setting already
                // held.
                LogUtil.i(LogUtil.SETTING, "读取渠道失败: " + e);
            }
        }
        return Setting.BaiduMobAd_CHANNEL;
    }

    /**
     * 任意线程都可调用，在主线程弹出
     */
    public static void toast(final String msg) {
        // The toast appears only once the main looper runs the posted task, so even a main-thread
        // caller sees it after returning.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(BaseApplication.Instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
