/*
 * Holds app-wide static settings: the app key passed to UMConfigure.preInit, mutable channel and
 * device strings, and fixed string names.
 */
package com.dorronex.xblocean;

public class Setting {
    public static final String UMENG_KEY = "YOUR_UMENG_APP_KEY";

    /**
     * Unlike the other strings here, this one has no initializer and stays null until assigned.
     */
    public static String WeChatAppId;
    public static String BaiduMobAd_CHANNEL = "";
    public static String APK_INNER_CHANNEL = "";
    public static String Deviceid = "";

    public static final String KEY_UDID = "udid";
    public static String KeyWeChatAppId = "weChatAppId";
    public static String Title = "title";
    public static String Url = "url";
    public static String Query = "query";
}
