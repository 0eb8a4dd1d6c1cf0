/*
 * Boots the app under Robolectric, gives it an active Wi-Fi network, opens SettingWebViewActivity
 * on the URL from the url system property, then lays the privacy web view over it and prints what
 * each step produced, ending with the log lines written under the SETTING tag. Nothing is
 * asserted; the output is meant to be read.
 */
package com.dorronex.xblocean;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorronex.xblocean.activity.SettingWebViewActivity;
import com.dorronex.xblocean.util.LogUtil;
import com.dorronex.xblocean.widget.AcceptPrivacyListener;
import com.dorronex.xblocean.widget.AcceptPrivacyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric and plays the Unity game's part: opens the web page screen on
 * the URL given as -Durl=... and shows the privacy view with a listener that prints each call.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // BaseApplication.Instance is already set when the test body runs, so printing its class
        // shows which Application Robolectric created.
        System.out.println("application: " + BaseApplication.Instance.getClass().getName());
        // The phone is on Wi-Fi (Robolectric's own default network has no type name).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // getTypeName returns this private field, and CheckNet.GetNetworkType passes it on; it
        // must be set before the activity is built, because setup() runs onCreate at once.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) BaseApplication.Instance.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(wifi);

        Intent intent = new Intent(BaseApplication.Instance, SettingWebViewActivity.class)
                .putExtra("webUrl", System.getProperty("url"));
        // setup() drives create, start, resume and visible, so the page load has already been
        // requested when get() returns.
        Activity screen = Robolectric.buildActivity(SettingWebViewActivity.class, intent).setup().get();
        // Runs tasks posted to the main looper, such as a toast from Util.toast, before the
        // results are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView is the first child of the activity's content root; another layout would make
        // this cast fail.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("web page screen loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("user agent: " + page.getSettings().getUserAgentString());
        // Prints null when no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        AcceptPrivacyWebView privacy = new AcceptPrivacyWebView(screen);
        // Each callback only prints its name and argument, so the output shows which calls the
        // privacy page made.
        privacy.setListener(new AcceptPrivacyListener() {
            public void finish() { System.out.println("privacy: finish"); }
            public void exitApp() { System.out.println("privacy: exitApp"); }
            public void back() { System.out.println("privacy: back"); }
            public void openlink(int type) { System.out.println("privacy: openlink " + type); }
            public void openPrivacy(int privacytype) { System.out.println("privacy: openPrivacy " + privacytype); }
        });
        // -1 is MATCH_PARENT in both directions, so the privacy view covers the whole screen above
        // the page.
        screen.addContentView(privacy, new ViewGroup.LayoutParams(-1, -1));
        System.out.println("privacy view loaded: " + shadowOf(privacy).getLastLoadedUrl());

        // ShadowLog keeps everything written through android.util.Log, and LogUtil.i logs under
        // the tag it is given, so this lists the SETTING lines, such as a failed channel read in
        // Util.getChannel.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogUtil.SETTING)) {
            System.out.println("log: " + item.msg);
        }
    }
}
