/*
 * Publishes the Application instance statically, then pre-initializes the Umeng SDK with the app
 * key and channel.
 */
package com.dorronex.xblocean;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;
import com.dorronex.xblocean.util.Util;

public class BaseApplication extends Application {
    public static BaseApplication Instance;
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before Util.getChannel() is evaluated on the next line.
        Instance = this;
        UMConfigure.preInit(this, Setting.UMENG_KEY, Util.getChannel());
    }
}
