/*
 * Shows a bundled agreement page in a transparent WebView and passes the page's button presses on
 * to an AcceptPrivacyListener. Every constructor runs init, which sets up the WebView settings and
 * registers this view as a JavaScript bridge. It also installs a client that shows the view once
 * loading is nearly done, then starts loading the asset page with app, channel and version
 * parameters. The page's script calls the annotated methods, each of which logs and then forwards
 * to the listener if setListener has supplied one.
 */
package com.dorronex.xblocean.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorronex.xblocean.BaseApplication;
import com.dorronex.xblocean.util.BaseUtil;
import com.dorronex.xblocean.util.LogUtil;
import com.dorronex.xblocean.util.Util;

import java.lang.ref.WeakReference;

public class AcceptPrivacyWebView extends WebView {

    /**
     * init overwrites this with the same asset path plus a query string before loading.
     */
    private String URL_Uni_Privacy = "file:///android_asset/protocol.html";
    private AcceptPrivacyListener listener;
    private WeakReference<Activity> thisActivityWeak;
    private WebView webView;

    public AcceptPrivacyWebView(Context context) {
        super(context);
        init(context);
    }

    public AcceptPrivacyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AcceptPrivacyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Loading starts here, inside the constructor, so any bridge call the page makes before
     * setListener runs is only logged.
     */
    private void init(Context context) {
        this.webView = this;
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置支持javascript脚本
        webSettings.setPluginState(WebSettings.PluginState.ON);// 设置支持插件
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);// 设置渲染优先级
        webSettings.setSavePassword(false);
        // file://协议下跨域请求
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // file://协议下的网页JS可以访问本地文件
        webSettings.setAllowFileAccessFromFileURLs(true);
        // 防止webview字体缩放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.setTextZoom(100);
        }
        if (LogUtil.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webSettings.setDomStorageEnabled(true);
        // 不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 禁用网页文件访问
        webSettings.setAllowFileAccess(false);
        // 添加JavaScript接口
        webView.addJavascriptInterface(this, "WebCallApp");
        webView.addJavascriptInterface(this, "XBL");
        webView.addJavascriptInterface(this, "XBLmath");

        webSettings.setDefaultTextEncodingName("gbk");// 设置编码
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log("webView-action onPageStarted url:" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log("webView-action onPageFinished url:" + url + " , progress: " + webView.getProgress());
                // The view is shown only if progress exceeds 80 when loading finishes. For
                // example, a finish reported at progress 75 leaves visibility as it was, and this
                // client does not try again.
                if (webView.getProgress() > 80) {
                    webView.setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }
        });
        // The query string carries fixed app and device values, the channel from Util and the
        // application's version name for the page to read.
        URL_Uni_Privacy = "file:///android_asset/protocol.html?app=20&device=1&channel=" + Util.getChannel() + "&version=" + BaseUtil.getAppVersionName(BaseApplication.Instance);
        webView.loadUrl(URL_Uni_Privacy);
    }

    /**
     * js调用 --  exitApp() -- 拒绝并退出
     */
    @JavascriptInterface
    public void exitApp() {
        // WebView calls bridge methods on its own background thread, not the UI thread, so
        // listener implementations receive these calls off the main thread.
        log("js调用 --  exitApp() -- 拒绝并退出 --");
        if (listener != null) {
            listener.exitApp();
        }
    }

    /**
     * js调用 --  finish()
     */
    @JavascriptInterface
    public void finish() {
        log("js调用 --  finish()");
        if (listener != null) {
            listener.finish();
        }
    }

    /**
     * js调用 --  openlink()
     */
    @JavascriptInterface
    public void openlink(int type) {
        log("js调用 --  openlink()");
        if (listener != null) {
            // The type from script is passed through unchecked; its meaning is left to the
            // listener.
            listener.openlink(type);
        }
    }

    /**
     * js调用 --  back()
     */
    @JavascriptInterface
    public void back() {
        log("js调用 --  back()");
        if (listener != null) {
            listener.back();
        }
    }

    /**
     * js调用 --  openPrivacy()
     */
    @JavascriptInterface
    public void openPrivacy(int privacytype) {
        log("js调用 --  openPrivacy() ---> privacytype:" + privacytype);
        if (listener != null) {
            listener.openPrivacy(privacytype);
        }
    }

    public AcceptPrivacyListener getListener() {
        return listener;
    }

    /**
     * May be called at any time; while the listener is null, every bridge call only writes a log
     * line.
     */
    public void setListener(AcceptPrivacyListener listener) {
        this.listener = listener;
    }

    private void log(String log) {
        LogUtil.i(LogUtil.SETTING, " 用户同意协议 -- " + log);
    }
}
