/*
 * Runs SettingWebViewActivity under Robolectric and checks it from the outside: which URL its
 * WebView loads, the user agent and JavaScript bridges it installs, how it reacts to being offline
 * and to load errors, and what its page-callable methods start or toast. Each test opens a fresh
 * activity through open, which reaches the WebView as the first child of the content view; by
 * default the phone is on Wi-Fi.
 */
package com.dorronex.xblocean.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorronex.xblocean.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingWebViewActivityTest {
    private static final String URL = "https://game.test/help.html";
    /**
     * The bundled page the activity loads in place of the requested one when loading fails.
     */
    private static final String ERROR_PAGE = "file:///android_asset/nonetwork.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingWebViewActivity activity;
    private WebView web;

    /**
     * Runs before each test, so a test that wants another network calls Device.network again
     * afterwards.
     */
    @Before
    public void onWifi() {
        Device.network(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    private void open(String url) {
        Intent intent = new Intent(app, SettingWebViewActivity.class);
        // A null url leaves the webUrl extra out entirely, the case the parameter-error test
        // checks.
        if (url != null) intent.putExtra("webUrl", url);
        activity = Robolectric.buildActivity(SettingWebViewActivity.class, intent).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String toast() {
        // Util.toast posts to the main looper, so it is idled first; returns null when no toast
        // was shown in this test.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loadsPageWithVersionAndNetworkInUserAgentAndBridges() {
        open(URL);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // The user agent ends with the app version and the network type name, here WIFI from
        // onWifi.
        assertTrue(web.getSettings().getUserAgentString().endsWith(";XBLPYVERSION/1.15.2_END;XblpyBrowser/WIFI_END"));
        // Both bridge names are served by the activity object itself.
        assertSame(activity, shadowOf(web).getJavascriptInterface("XBL"));
        assertSame(activity, shadowOf(web).getJavascriptInterface("XBLmath"));
    }

    @Test
    public void withoutUrlToastsParameterError() {
        open(null);
        // Without a URL nothing is loaded at all, not even the error page.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals("参数错误", toast());
    }

    @Test
    public void offlineShowsErrorPageWhoseRefreshReloadsAtMostOnceASecond() throws Exception {
        // A null name makes the phone offline before the activity opens.
        Device.network(ConnectivityManager.TYPE_WIFI, null);
        open(URL);
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        // The error page's button calls back through the XBL bridge, which is how refresh is
        // reached from the page.
        assertTrue(new String(readAsset("nonetwork.html"), "UTF-8").contains("XBL.refresh()"));

        Device.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // Back online, refresh loads the original URL again.
        activity.refresh();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        Device.network(ConnectivityManager.TYPE_WIFI, null);
        // A second refresh right away, now offline, is ignored, so the last URL stays the page
        // rather than the error page.
        activity.refresh();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The error page finishing must not clear history; only a real page finishing does, as
        // checked just after.
        client.onPageFinished(web, ERROR_PAGE);
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        client.onPageStarted(web, URL, null);
        client.onPageFinished(web, URL);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void mainPageLoadErrorShowsErrorPageAndToastAndRefreshRetriesIt() {
        open(URL);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, URL, null);
        // request() always reports the main frame, so only the URL tells the page from a resource:
        // an error for ad.js leaves the page loaded.
        client.onReceivedError(web, request("https://game.test/ad.js"), error());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());

        // An error for the page's own URL swaps in the error page and toasts.
        client.onReceivedError(web, request(URL), error());
        assertEquals(ERROR_PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("网络异常，加载失败", toast());
        // The error page's start is reported to the client before refresh, and refresh must still
        // return to URL.
        client.onPageStarted(web, ERROR_PAGE, null);
        activity.refresh();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void finishFromPageDestroysWebViewAndCloses() {
        open(URL);
        activity.finish();
        // finish(), as called from the page, also destroys the WebView.
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInPageHistoryElseCloses() {
        open(URL);
        // The shadow's canGoBack is set by hand, so back is tested both with and without history.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openSettingOpensAppDetailsElseSettingsElseToasts() {
        open(URL);
        activity.openSetting("notice");
        // With nothing resolving the app-details intent, the general settings screen is opened
        // instead.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Once a settings activity resolves the details intent for this package, that intent is
        // used; its data is package: followed by the app's package.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        activity.openSetting("notice");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.dorronex.xblocean", started.getDataString());

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(details, "com.android.settings");
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents that
        // nothing resolves, so both starts fail, nothing is recorded and the activity toasts.
        shadowOf(app).checkActivities(true);
        activity.openSetting("notice");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("无法打开系统设置", toast());
    }

    @Test
    public void openBrowsersOpensUrlOrToastsWithoutBrowser() {
        open(URL);
        activity.openBrowsers("https://game.test/news");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://game.test/news", started.getDataString());

        // With resolution checked and no browser registered, the view intent fails and a toast is
        // shown instead.
        shadowOf(app).checkActivities(true);
        activity.openBrowsers("https://game.test/news");
        assertEquals("未安装浏览器", toast());
    }

    @Test
    public void copyToClipboardPutsTextAndToastsWhenAsked() {
        // A static method taking any Context; the last argument decides whether a toast follows.
        SettingWebViewActivity.copyToClipboard(app, "invite-42", false);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The first copy used false, so no toast exists yet in this test.
        assertNull(toast());
        SettingWebViewActivity.copyToClipboard(app, "invite-43", true);
        assertEquals("已复制到剪贴板", toast());
    }

    /**
     * Reads a bundled asset whole, used to check the error page's content.
     */
    private byte[] readAsset(String name) throws Exception {
        try (java.io.InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Always main frame, so the tests choose between page and resource by URL alone.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host lookup failure, the error a page gets when offline.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
