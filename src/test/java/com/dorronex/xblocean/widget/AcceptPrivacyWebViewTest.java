/*
 * Robolectric tests that building AcceptPrivacyWebView loads the bundled protocol page with a
 * fixed query and registers the view under three JavaScript bridge names. They also check that
 * each bridge call reaches the listener in order with its argument, that calls with no listener
 * are dropped without throwing, and that remote debugging stays off.
 */
package com.dorronex.xblocean.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcceptPrivacyWebViewTest {

    /**
     * JUnit builds a new instance per test, so each test starts with a fresh resumed activity and
     * an empty calls list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();
    /**
     * Records each callback with its argument, so one list comparison checks both order and
     * values.
     */
    private final AcceptPrivacyListener listener = new AcceptPrivacyListener() {
        public void finish() { calls.add("finish"); }
        public void exitApp() { calls.add("exitApp"); }
        public void back() { calls.add("back"); }
        public void openlink(int type) { calls.add("openlink " + type); }
        public void openPrivacy(int privacytype) { calls.add("openPrivacy " + privacytype); }
    };

    private static void pressEveryControl(AcceptPrivacyWebView page) {
        page.finish();
        page.exitApp();
        page.back();
        page.openlink(1);
        page.openPrivacy(2);
    }

    @Test
    public void loadsProtocolPageAndPassesEachBridgeCallToTheListener() throws Exception {
        AcceptPrivacyWebView view = new AcceptPrivacyWebView(activity);
        // The constructor alone triggers this load, and changing any query parameter fails here.
        assertEquals("file:///android_asset/protocol.html?app=20&device=1&channel=official&version=1.15.2",
                shadowOf(view).getLastLoadedUrl());
        String page;
        // Reads the real asset, so a control renamed in either the page or the view breaks this
        // check.
        try (InputStream in = activity.getAssets().open("protocol.html")) {
            page = new String(in.readAllBytes(), "UTF-8");
        }
        for (String control : new String[]{"finish()", "exitApp()", "back()", "openlink(", "openPrivacy("}) {
            assertTrue(control, page.contains("WebCallApp." + control));
        }
        for (String bridge : new String[]{"WebCallApp", "XBL", "XBLmath"}) {
            assertSame(view, shadowOf(view).getJavascriptInterface(bridge));
        }

        view.setListener(listener);
        // This goes through the object registered as WebCallApp, the same path page script takes.
        pressEveryControl((AcceptPrivacyWebView) shadowOf(view).getJavascriptInterface("WebCallApp"));
        assertEquals(List.of("finish", "exitApp", "back", "openlink 1", "openPrivacy 2"), calls);
    }

    @Test
    public void callsWithoutListenerAreDropped() {
        AcceptPrivacyWebView view = new AcceptPrivacyWebView(activity);
        pressEveryControl(view);
        view.setListener(listener);
        // Clearing the listener with null must also stop forwarding.
        view.setListener(null);
        pressEveryControl(view);
        assertTrue(calls.isEmpty());
    }

    /**
     * Static because the shadow's static method writes it; it stays false unless the shadowed
     * method runs.
     */
    static boolean debuggingEnabled;

    @Implements(WebView.class)
    public static class ShadowDebuggableWebView extends ShadowWebView {
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debuggingEnabled = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebuggableWebView.class)
    public void releaseBuildLeavesRemoteDebuggingOff() {
        new AcceptPrivacyWebView(activity);
        // This passes both when the constructor sets false and when it never calls the method.
        assertFalse(debuggingEnabled);
    }
}
