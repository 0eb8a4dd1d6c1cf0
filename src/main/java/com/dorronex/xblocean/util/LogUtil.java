/*
 * Writes info logs through android.util.Log under the caller's tag; SETTING is the tag
 * Util.getChannel logs under and the example runner reads back.
 */
package com.dorronex.xblocean.util;

import android.util.Log;

import com.dorronex.xblocean.BuildConfig;

public class LogUtil {
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final String SETTING = "setting";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
