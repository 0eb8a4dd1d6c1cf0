/*
 * Hosts a single WebView that shows the page named by the launching intent's "webUrl" extra, and
 * exposes this activity to page scripts under the names XBL and XBLmath. Every load goes through
 * loadUrl, which shows the bundled offline page instead when no network type is reported. The
 * WebViewClient records each started page in tempStartUrl. When that page itself fails, it saves
 * the URL in tempErrorPageUrl and shows the offline page, so refresh() retries the failed page
 * rather than startUrl. Script calls arrive off the UI thread, so refresh and finish post their
 * WebView work with runOnUiThread.
 */
package com.dorronex.xblocean.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorronex.xblocean.BaseApplication;
import com.dorronex.xblocean.util.BaseUtil;
import com.dorronex.xblocean.util.CheckNet;
import com.dorronex.xblocean.util.LogUtil;
import com.dorronex.xblocean.util.Util;

public class SettingWebViewActivity extends Activity {


    /**
     * 错误页面
     */
    public final String nonetworkUrl = "file:///android_asset/nonetwork.html";

    private WebView webView;
    private String startUrl = "";//开始加载的url
    /**
     * Set only by loadErrorPage; onPageFinished consumes it on the next page that is not the
     * offline page.
     */
    private boolean needClearHistory = false;// 是否需要清理掉webview的跳转历史
    /**
     * Set by onPageStarted for every page except the offline page; onReceivedError compares the
     * failing request's URL with it, so only a failure of the page itself shows the offline page.
     */
    private String tempStartUrl = "";// 临时跳转的url
    /**
     * Non-empty only from a page failure until the next non-offline page starts; while set,
     * refresh() reloads it instead of startUrl.
     */
    private String tempErrorPageUrl = "";// 错误页面跳转的url


    /**
     * Always this activity once onCreate runs; the script-callable methods use it to post UI work
     * and start activities.
     */
    private Activity thisActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
        webView = new WebView(this);
        setContentView(webView);
        // Settings are applied before any load, so the first page already runs with JavaScript
        // enabled and the extended user agent.
        setupWebView(this, webView);

        setWebClient(webView);

        // The same object is registered under two names, so page script can reach its
        // @JavascriptInterface methods through either XBL or XBLmath.
        webView.addJavascriptInterface(this, "XBL");
        webView.addJavascriptInterface(this, "XBLmath");

        String url = getIntent().getStringExtra("webUrl");
        log("获得url:" + url);

        startUrl = url;

        // A missing or empty extra loads nothing and only shows a toast, leaving the WebView
        // blank.
        if (!TextUtils.isEmpty(startUrl)) {
            loadUrl(startUrl);
        } else {
            Util.toast("参数错误");
        }
    }

    private void loadUrl(String url) {
        if (webView != null) {
            String networkType = CheckNet.GetNetworkType(this);
            log(" 网络类型：" + networkType);
            if (TextUtils.isEmpty(networkType) && !url.startsWith("file://")) {
                loadErrorPage();
            } else {
                webView.loadUrl(url);
            }
        }
    }


    /**
     * 加载错误页面
     */
    private void loadErrorPage() {
        if (webView != null) {
            webView.loadUrl(nonetworkUrl);
            // Marks the offline page for removal from history, so Back cannot later return to it.
            needClearHistory = true;
        }
    }

    /**
     * Time in milliseconds of the last accepted refresh; because it starts at 0, the first call
     * always passes the throttle.
     */
    private long lastRefreshTime = 0;

    @JavascriptInterface
    public void refresh() {
        long currentTime = System.currentTimeMillis();
        // 节流功能：1秒内只执行一次
        if (currentTime - lastRefreshTime < 1000) {
            return;
        }
        lastRefreshTime = currentTime;
        if (webView != null && thisActivity != null) {
            thisActivity.runOnUiThread(() -> loadUrl(TextUtils.isEmpty(tempErrorPageUrl) ? startUrl : tempErrorPageUrl));
        }
    }

    public static void setupWebView(Activity context, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // 使WebView支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSavePassword(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setTextZoom(100);
        }

        // Adds two markers ending in "_END" to the default user agent: the app version name and
        // the network type. Both are read once at setup, so a later change of network is not
        // reflected.
        String userAgent = webSettings.getUserAgentString();
        userAgent += ";XBLPYVERSION/" + BaseUtil.getAppVersionName(context) + "_END";
        userAgent += ";XblpyBrowser/" + CheckNet.GetNetworkType(context) + "_END";
        webSettings.setUserAgentString(userAgent);

        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(false);
        // Remote debugging of page contents is turned on only when LogUtil.DEBUG is set.
        if (LogUtil.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        // These built-in interface names are removed so that only the interfaces registered
        // afterwards remain visible to pages.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    private void setWebClient(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // contains() is true when url equals the offline page's own URL. This keeps the
                // offline page from overwriting tempStartUrl or clearing tempErrorPageUrl, so
                // refresh still knows which page failed.
                if (!nonetworkUrl.contains(url)) {
                    tempStartUrl = url;
                    tempErrorPageUrl = "";
                }
                log("开始加载页面: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("页面加载结束: " + url);
                super.onPageFinished(view, url);
                // History is cleared once the first real page after the offline page finishes,
                // leaving that page as the only entry.
                if (!nonetworkUrl.contains(url) && needClearHistory) {
                    log("页面加载结束 -- 清理历史记录 url:" + url);
                    if (webView != null) {
                        webView.clearHistory();
                    }
                    needClearHistory = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                log("页面加载异常 onReceivedError 2 -- request:" + request);
                try {
                    String errorUrl = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
                        errorUrl = request.getUrl().toString();
                    }
                    // A failed sub-resource, such as an image, has a different URL from
                    // tempStartUrl and leaves the current page as it is.
                    if (tempStartUrl != null && tempStartUrl.equals(errorUrl)) {
                        tempErrorPageUrl = errorUrl;
                        loadErrorPage();
                        Util.toast("网络异常，加载失败");
                    }
                } catch (Exception e) {
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = "JS控制台: [" + consoleMessage.messageLevel() + "] " + consoleMessage.message() + " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")";
                log(msg);
                // Returning true marks the message as handled, so it goes only to the app log.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                log("JS警报: " + message);
                // The alert is only logged; super keeps the WebView's default dialog handling.
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                log("JS确认框: " + message);
                return super.onJsConfirm(view, url, message, result);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void finish() {
        log("js主动调用finish()");
        if (thisActivity != null) {
            // Posted to the UI thread because page script may call this. The WebView is destroyed
            // before the activity closes, and super.finish() inside the lambda calls
            // Activity.finish, so it does not re-enter this method.
            thisActivity.runOnUiThread(() -> {
                        if (webView != null) {
                            log("销毁webview");
                            webView.destroy();
                        }
                        log("调用super.finish()");
                        super.finish();
                    }
            );
        }
    }

    @Override
    public void onBackPressed() {
        log("返回按钮监听 ");
        // Back first walks the WebView's history; only when no entry is left does it close the
        // activity through finish().
        if (webView != null && webView.canGoBack()) {
            log("返回按钮监听 -- 调用webview的goback（） ");
            webView.goBack();
        } else {
            log("返回按钮监听 -- 调用 finish（） ");
            finish();
        }
    }

    @JavascriptInterface
    public void call(String jsonStr) {
        log("收到来自js的call调用 -- jsonStr:" + jsonStr);
        if (TextUtils.isEmpty(jsonStr)) return;
    }

    /**
     * 打开系统设置
     */
    @JavascriptInterface
    public void openSetting(String name) {
        log("openSetting -- name:" + name);
        // The name is only logged; every call opens the same settings for this app.
        openPermissionSettings();
    }

    /**
     * Tries three screens in order: this app's details page, the application list, then the main
     * settings. The first two are checked with resolveActivity, so an unavailable screen falls
     * through without an exception. The last is started unchecked, and any failure shows a toast.
     */
    public void openPermissionSettings() {
        // 尝试直接跳转到权限页面
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 检查Intent是否可用
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            // 如果失败，继续尝试下一种方式
        }

        // 尝试跳转到应用管理页面
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            // 如果失败，继续尝试下一种方式
        }

        // 尝试跳转到系统设置首页
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            // 如果所有方式都失败，显示错误提示
            Toast.makeText(this, "无法打开系统设置", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 复制文本到剪贴板
     */
    public static void copyToClipboard(Context context, String text, boolean isNotice) {
        try {
            // With isNotice false, both success and failure are silent.
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("CopiedText", text);
            clipboard.setPrimaryClip(clip);

            if (isNotice) {
                Util.toast("已复制到剪贴板");
            }
        } catch (Exception e) {
            if (isNotice) {
                LogUtil.i(LogUtil.SETTING, "复制失败: " + e.getMessage());
                Util.toast("复制失败: " + e.getMessage());
            }
        }
    }

    /**
     * 尝试某url打开外部浏览器
     */
    @JavascriptInterface
    public void openBrowsers(String url) {
        // Starts from the activity when present, otherwise from the application context, where
        // FLAG_ACTIVITY_NEW_TASK is required. A SecurityException retries through the application
        // context only if some activity resolves the intent.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (thisActivity != null) {
                thisActivity.startActivity(intent);
            } else {
                BaseApplication.Instance.startActivity(intent);
            }

        } catch (ActivityNotFoundException e) {
            Util.toast("未安装浏览器");
        } catch (SecurityException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (intent.resolveActivity(BaseApplication.Instance.getPackageManager()) != null) {
                BaseApplication.Instance.startActivity(intent);
            } else {
                Util.toast("无法打开链接");
            }
        }
    }

    private void log(String msg) {
        // All messages from this screen share the SETTING tag and a fixed prefix, so they can be
        // filtered together.
        LogUtil.i(LogUtil.SETTING, "设置界面 -- " + msg);
    }
}
