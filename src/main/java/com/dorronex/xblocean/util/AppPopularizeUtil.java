/*
 * Routes a request to install another Android app through one of three paths: open it if it is
 * already installed, hand off to an app-market app that matches the device maker, or download the
 * APK itself. Direct downloads go through a static queue, `downUrlList`, which is shared between
 * the UI thread and the download threads; the entry at the head is the one being fetched.
 * `getRemoteFileinfo` learns the file size (supplied by the caller, or probed over HTTP) and
 * installs at once if a matching local file already exists. Otherwise it queues the URL, either
 * directly or after a confirmation dialog. `startApkLoad` runs a single download on its own
 * thread, and its `closeInner` removes the finished URL and starts the next queued one, so
 * downloads run one at a time.
 */
package com.dorronex.xblocean.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppPopularizeUtil {
    /**
     * Package names of app-market apps; `judgeDownBymarket` checks which of them are installed and
     * opens the target app's detail page in the first one that qualifies.
     */
    private static final String PKG_YINGYONGBAO = "com.tencent.android.qqdownloader";
    private static final String PKG_QIHOO360 = "com.qihoo.secstore";
    private static final String PKG_WANDOUJIA = "com.wandoujia.phoenix2";
    private static final String PKG_HUAWEI = "com.huawei.appmarket";
    private static final String PKG_VIVO = "com.bbk.appstore";
    private static final String PKG_OPPO = "com.oppo.market";
    private static final String PKG_OPPO_NEW = "com.heytap.market";
    private static final String PKG_XIAOMI = "com.xiaomi.market";
    private static final String PKG_SAMSUNG = "com.sec.android.app.samsungapps";
    private static final String PKG_MEIZU = "com.meizu.mstore";

    /**
     * Download queue created lazily as a synchronized list because both the UI thread and the
     * download threads add and remove entries; entries match by URL alone, so each URL is queued
     * at most once through the guarded entry points.
     */
    private static List<RemoteFile> downUrlList;
    /**
     * Progress of the active download as a percentage from 0 to 99, written by the download
     * thread; 0 together with a queue size of 1 is the signal that a newly added entry must start
     * itself.
     */
    private static int currentProgress;
    /**
     * Keeps a second confirmation dialog from opening while one is up; the right, left and close
     * buttons each clear it.
     */
    public static boolean dialogShowing;

    public static int getCurrentProgress() {
        return currentProgress;
    }

    /**
     * Sets the progress back to 0, the value the start checks read as "no download running".
     */
    public static void resetCurrentProgress() {
        AppPopularizeUtil.currentProgress = 0;
    }

    /**
     * Drops every queued entry, including ones still waiting, so no further download starts from
     * this queue.
     */
    public static void cleanDownList() {
        if (AppPopularizeUtil.downUrlList != null && AppPopularizeUtil.downUrlList.size() > 0)
            AppPopularizeUtil.downUrlList.clear();
    }

    /**
     * Shows a confirmation dialog with the file name, save location and size; only the right
     * button queues the download, and the other buttons just release the `dialogShowing` guard.
     */
    private static void popDownloadDialog(final Activity cxt, final String url, final String filename,
                                          String sizeOfMB, final int totalBytes, final boolean isfromad, final boolean needfinish) {

        // Returns without showing anything if another download dialog is already open, so a
        // repeated tap cannot stack dialogs.
        if (dialogShowing) return;

        dialogShowing = true;
        DialogFactory.showDownloadfileDialog(cxt, new DialogAdapter() {
            @Override
            public void onDismissDialog() {
            }

            @Override
            public void onRightClick() {
                dialogShowing = false;
                if (downUrlList == null) {
                    downUrlList = Collections.synchronizedList(new ArrayList<RemoteFile>());
                }

                // The entry is added before the start check, so the size test below is 1 only when
                // nothing else was waiting.
                downUrlList.add(new RemoteFile(url, totalBytes));
                // Starts a download only when none is running and this is the sole entry;
                // otherwise the entry waits until `closeInner` of the running download reaches it.
                if (currentProgress == 0 && downUrlList.size() == 1)
                    startApkLoad(cxt, url, isfromad, totalBytes);


                // The activity may be finished right after queuing, while the download thread
                // keeps `cxt` to show toasts and start the install.
                if (needfinish) {
                    cxt.finish();
                }
            }

            @Override
            public void onLeftClick() {
                dialogShowing = false;
            }

            @Override
            public void onCloseClick() {
                dialogShowing = false;
            }
        }.putParameter("closeEnabled", true)
                .putParameter("rightColor", Color.parseColor("#e33e0e"))
                .putParameter("leftCommand", "取消")
                .putParameter("rightCommand", "本地下载")
                .putParameter("prompt", "文件名:" + filename + "\n保存路径:内部存储/Downloads\n大小:" + sizeOfMB));
    }

    /**
     * Opens a fixed companion package if it is installed, refuses on systems below API 14, and
     * otherwise loads the URL or starts the APK size probe.
     */
    public static void openYdsbrowser(final Activity cxt, WebView webView, final String url) {
        // 系统版本过低时不支持云朵树
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton", true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt", "当前手机系统版本太低，不支持云朵树应用"));
        } else if (BaseUtil.isAppInstalled(cxt, "com.dorronex.cloudtree")) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {

                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, "com.dorronex.cloudtree");
                }

            }.putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开云朵树")
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt", "云朵树已安装,是否前往云朵树?"));
        } else {
            // Any URL containing ".apk" anywhere is treated as a direct download and goes through
            // the probing overload; all other URLs are shown in the given WebView.
            if (!url.contains(".apk"))
                webView.loadUrl(url);
            else
                getRemoteFileinfo(cxt, url, ".apk", false, false);
        }
    }

    /**
     * Overload for callers that already know the byte count; it skips the network probe and runs
     * the size check and queue logic directly on the UI thread.
     */
    public static void getRemoteFileinfo(final Activity cxt, final String fileloadUrl, final String format, final int fileSizeInbytes, final boolean isfromad, final boolean needfinish) {
        cxt.runOnUiThread(new Runnable() {
            public void run() {
                final String filename = BaseUtil.resolveRemoteFilename(fileloadUrl, format);
                // Rounds to two decimals, e.g. 3,500,000 bytes gives 3.3378 MB, times 100 is
                // 333.78, rounded to 334, so the dialog shows "3.34M".
                final String sizeOfMB = (Math.round(fileSizeInbytes / (1024f * 1024f) * 100) / 100f) + "M";

                String apkFileName = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                boolean downloadfinished = false;
                if (!TextUtils.isEmpty(apkFileName)) {
                    File apkfile = new File(PopularizeConst.SD_DOWNLOAD_PATH + apkFileName);
                    // A file already saved under the same name whose length equals the expected
                    // byte count counts as complete, so the code installs it instead of
                    // downloading it again.
                    if (apkfile.exists() && fileSizeInbytes == apkfile.length()) {
                        downloadfinished = true;
                    }
                }

                if (downloadfinished) {
                    BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH + apkFileName);


                    if (needfinish) {
                        cxt.finish();
                    }

                } else {
                    // When `CheckNet.checkNet` returns 2, the URL is queued at once without
                    // asking; for any other value the user must confirm through
                    // `popDownloadDialog`.
                    if (CheckNet.checkNet(cxt) == 2) {
                        if (downUrlList == null) {
                            downUrlList = Collections.synchronizedList(new ArrayList<RemoteFile>());
                        }

                        downUrlList.add(new RemoteFile(fileloadUrl, fileSizeInbytes));
                        if (currentProgress == 0 && downUrlList.size() == 1)
                            startApkLoad(cxt, fileloadUrl, isfromad, fileSizeInbytes);


                        if (needfinish) {
                            cxt.finish();
                        }
                    } else {
                        // `isDestroyed` exists only from API 17 on, so on older systems this
                        // branch shows no dialog and queues nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !cxt.isDestroyed())
                            popDownloadDialog(cxt, fileloadUrl, filename, sizeOfMB, fileSizeInbytes, isfromad, needfinish);
                    }
                }

            }
        });
    }

    /**
     * Probing overload: a background thread opens the URL only to read its Content-Length, then
     * switches to the UI thread for the same installed-file check and queue steps as the other
     * overload.
     */
    public static void getRemoteFileinfo(final Activity cxt, final String fileloadUrl, final String format, final boolean isfromad, final boolean needfinish) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(fileloadUrl);
                    Log.i("Async", " doInBackground url========" + url);
                    final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setAllowUserInteraction(true);
                    // Asks for an unencoded body so the reported Content-Length is the real file
                    // size, which is compared against the local file length below.
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpURLConnection.setRequestProperty("User-Agent", "\u00a0Mozilla/5.0\u00a0(Windows\u00a0NT\u00a06.1;\u00a0WOW64)\u00a0AppleWebKit/537.36\u00a0(KHTML,\u00a0like\u00a0Gecko)\u00a0Chrome/37.0.2062.120\u00a0Safari/537.36");
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setDoInput(true);

                    httpURLConnection.connect();
                    // `getContentLength` returns -1 when the server sends no length, and that
                    // value is also caught by the threshold below.
                    final int remotesize = httpURLConnection.getContentLength();
                    httpURLConnection.disconnect();
                    // Responses under 100000 bytes, including an unknown length of -1, end the
                    // request silently with no dialog and no toast.
                    if (remotesize < 100000) return;

                    final String filename = BaseUtil.resolveRemoteFilename(fileloadUrl, format);
                    final String sizeOfMB = (Math.round(remotesize / (1024f * 1024f) * 100) / 100f) + "M";
                    cxt.runOnUiThread(new Runnable() {
                        public void run() {
                            String apkFileName = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                            boolean downloadfinished = false;
                            if (!TextUtils.isEmpty(apkFileName)) {
                                File apkfile = new File(PopularizeConst.SD_DOWNLOAD_PATH + apkFileName);
                                if (apkfile.exists() && remotesize == apkfile.length()) {
                                    downloadfinished = true;
                                }
                            }

                            if (downloadfinished) {
                                BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH + apkFileName);

                                if (needfinish) {
                                    cxt.finish();
                                }

                            } else {

                                if (CheckNet.checkNet(cxt) == 2) {
                                    if (downUrlList == null) {
                                        downUrlList = Collections.synchronizedList(new ArrayList<RemoteFile>());
                                    }

                                    downUrlList.add(new RemoteFile(fileloadUrl, remotesize));

                                    // Passes 0 as the byte count, so the download thread reads the
                                    // length again from its own response instead of reusing
                                    // `remotesize`.
                                    if (currentProgress == 0 && downUrlList.size() == 1)
                                        startApkLoad(cxt, fileloadUrl, isfromad, 0);


                                    if (needfinish) {
                                        cxt.finish();
                                    }
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !cxt.isDestroyed())
                                        popDownloadDialog(cxt, fileloadUrl, filename, sizeOfMB, remotesize, isfromad, needfinish);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while probing (a malformed URL or a failed connection) only
                    // shows a toast, and nothing is queued.
                    Util.toast("下载失败,请检查网络!");
                }
            }
        }).start();
    }


    /**
     * 判断属于那个应用市场
     *
     * @param cxt         Context
     * @param packageName packageName
     * @param isfromad    isfromad
     * @return boolean
     */
    public static boolean judgeDownBymarket(Activity cxt,
                                            String packageName,
                                            boolean isfromad) {
        // `marketname` records which branch matched; it is empty when no market app was found.
        String marketname;
        boolean downFromMarket = false;

        // With no manufacturer string, no market is tried and the caller falls back to its own
        // download path.
        if (TextUtils.isEmpty(BaseUtil.getDeviceManufacturer())) {
            return downFromMarket;
        }

        // For this maker either of two market packages qualifies; the first constant is preferred
        // when both are installed.
        if ("oppo".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) && (BaseUtil.isAppInstalled(cxt, PKG_OPPO) || BaseUtil.isAppInstalled(cxt, PKG_OPPO_NEW))) {
            marketname = "oppo";
            if (BaseUtil.isAppInstalled(cxt, PKG_OPPO))
                downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_OPPO);
            else
                downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_OPPO_NEW);
        } else if (("huawei".equalsIgnoreCase(BaseUtil.getDeviceManufacturer())
                || "honor".equalsIgnoreCase(BaseUtil.getDeviceManufacturer())) && BaseUtil.isAppInstalled(cxt, PKG_HUAWEI)) {
            marketname = "huawei";
            downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_HUAWEI);
        } else if ("vivo".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) && BaseUtil.isAppInstalled(cxt, PKG_VIVO)) {
            marketname = "vivo";
            downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_VIVO);
        } else if ("xiaomi".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) && BaseUtil.isAppInstalled(cxt, PKG_XIAOMI)) {
            marketname = "xiaomi";
            downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_XIAOMI);
        } else if ("samsung".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) && BaseUtil.isAppInstalled(cxt, PKG_SAMSUNG)) {
            marketname = "samsung";
            downFromMarket = BaseUtil.goToSamsungappsMarket(cxt, packageName);
        } else if ("meizu".equalsIgnoreCase(BaseUtil.getDeviceManufacturer()) && BaseUtil.isAppInstalled(cxt, PKG_MEIZU)) {
            marketname = "meizu";
            downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_MEIZU);
        } else {
            // When the device maker has no matching installed market, three general markets are
            // tried in a fixed order, and the first installed one is used.
            if (BaseUtil.isAppInstalled(cxt, PKG_YINGYONGBAO)) {
                marketname = "yingyongbao";
                downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_YINGYONGBAO);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_QIHOO360)) {
                marketname = "360";
                downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_QIHOO360);
            } else if (BaseUtil.isAppInstalled(cxt, PKG_WANDOUJIA)) {
                marketname = "wandoujia";
                downFromMarket = BaseUtil.launchAppDetail(cxt, packageName, PKG_WANDOUJIA);
            } else {
                marketname = "";
                downFromMarket = false;
            }
        }

        if (downFromMarket) {
            HashMap<String, String> params = new HashMap<>();
            params.put("market", marketname);
        }

        return downFromMarket;
    }

    /**
     * Overload that takes a known APK size: it enforces `min_sdk`, offers to open an installed
     * app, and otherwise tries a market before downloading.
     */
    public static void openApkbrowser(final Activity cxt, WebView webView, final String packageName, String appName,
                                      int min_sdk, final String url, final String hwurl, final int apkTotalBytes, final boolean isfromad, boolean needfinish) {
        if (Build.VERSION.SDK_INT < min_sdk) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton", true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt", "当前手机系统版本太低，不支持下载安装" + appName));
        } else if (BaseUtil.isAppInstalled(cxt, packageName)) {
            // Shortens the app name for the dialog, e.g. an 8-character name keeps its first 6
            // characters; the right button then uses size 46 for names of 4 characters or fewer
            // and 38 otherwise.
            if (!TextUtils.isEmpty(appName) && appName.length() > 6) {
                appName = appName.substring(0, 6);
            }
            final String appname = appName;

            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onDismissDialog() {
                }

                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, packageName);
                }

            }.putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开" + appname)
                    .putParameter("isLandscape", PopularizeConst.isLandscapeScreen)
                    .putParameter("rightButtonSize", (TextUtils.isEmpty(appname) || appname.length() <= 4) ? 46 : 38)
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt", appname + "已安装,是否前往" + appname + "?"));
        } else {
            // Only when no market app could be launched does the code fall back to the direct URL.
            boolean downFromMarket = judgeDownBymarket(cxt, packageName, isfromad);
            if (!downFromMarket) {
                // `indexOf` relies on `RemoteFile.equals` comparing URLs only, so a URL that is
                // already queued is ignored whatever byte count is passed.
                if (downUrlList == null || downUrlList.size() == 0 || downUrlList.indexOf(new RemoteFile(url, apkTotalBytes)) == -1) {
                    if (!url.contains(".apk")) {
                        webView.loadUrl(url);
                    } else
                        getRemoteFileinfo(cxt, url, ".apk", apkTotalBytes, isfromad, needfinish);
                }
            }
        }
    }

    /**
     * Same flow as the overload above, but without a known size, so the APK path probes the
     * server; the button size switches to 36 once the shortened name is longer than 5 characters.
     */
    public static void openApkbrowser(final Activity cxt, WebView webView, final String packageName, String appName,
                                      int min_sdk, final String url, final String hwurl, boolean needfinish) {

        if (Build.VERSION.SDK_INT < min_sdk) {
            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter()
                    .putParameter("closeEnabled", true)
                    .putParameter("hideOneButton", true)
                    .putParameter("leftCommand", "确定")
                    .putParameter("prompt", "当前手机系统版本太低，不支持下载安装" + appName));
        } else if (BaseUtil.isAppInstalled(cxt, packageName)) {
            if (!TextUtils.isEmpty(appName) && appName.length() > 6) {
                appName = appName.substring(0, 6);
            }
            final String appname = appName;

            DialogFactory.showSimplePromptDialog(cxt, new DialogAdapter() {
                @Override
                public void onDismissDialog() {
                }

                @Override
                public void onRightClick() {
                    BaseUtil.startAppWithPackageName(cxt, packageName);
                }

            }.putParameter("leftCommand", "取消")
                    .putParameter("rightCommand", "打开" + appname)
                    .putParameter("rightButtonSize", (TextUtils.isEmpty(appname) || appname.length() <= 5) ? 46 : 36)
                    .putParameter("closeEnabled", true)
                    .putParameter("prompt", appname + "已安装,是否前往" + appname + "?"));
        } else {
            // Calls the market check with `isfromad` fixed to false, since this overload takes no
            // such argument.
            boolean downFromMarket = judgeDownBymarket(cxt, packageName, false);

            if (!downFromMarket) {
                if (downUrlList == null || downUrlList.size() == 0 || downUrlList.indexOf(new RemoteFile(url, 0)) == -1) {
                    if (!url.contains(".apk")) {
                        webView.loadUrl(url);
                    } else
                        getRemoteFileinfo(cxt, url, ".apk", false, needfinish);
                }
            }
        }
    }

    /**
     * Each call starts one new thread for one URL; chaining to the next queued URL happens inside
     * `closeInner`, not here.
     */
    private static void startApkLoad(final Activity cxt, final String fileloadUrl, final boolean isfromad, final int totalbytes) {

        class FileLoadAsync implements Runnable {
            /**
             * Set by `closeInner` or `close`; it ends the read loop and makes `closeInner` run its
             * body only once.
             */
            private boolean finished;
            private boolean paused;
            HttpURLConnection httpURLConnection;
            InputStream inputStream;
            RandomAccessFile outputStream;
            private int curSize;
            private File outFile;
            private String mFilename;
            /**
             * Milliseconds to sleep between buffer writes while the file is not yet complete.
             */
            private static final int sleepTime = 2;
            /**
             * Expected total size in bytes; it drives the progress percentage and the completeness
             * check in `onPostExecute`.
             */
            private int length;

            public FileLoadAsync() {
                finished = false;
                paused = false;
                httpURLConnection = null;
                inputStream = null;
                outputStream = null;
                length = 0;
            }

            public boolean isPaused() {
                return paused;
            }

            @Override
            public void run() {
                doInBackground();
            }

            private void doInBackground() {
                try {
                    URL url = new URL(fileloadUrl);
                    Log.i("Async", " doInBackground url========" + url);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setAllowUserInteraction(true);
                    cxt.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(cxt, "开始下载,请稍候...", Toast.LENGTH_LONG).show();
                        }
                    });

                    length = 0;
                    // A `totalbytes` of 0 means the caller gave no size, so the response's
                    // Content-Length is used instead.
                    if (totalbytes == 0) {

                        length = httpURLConnection.getContentLength();
                    } else {
                        length = totalbytes;
                    }

                    // Anything under 10000 bytes, including -1 for an unknown length, is
                    // abandoned; `closeInner` still removes this URL and starts the next queued
                    // one.
                    if (length < 10000) {
                        closeInner();
                        return;
                    }
                    inputStream = httpURLConnection.getInputStream();
                    // Falls back to the name "downfile" when no APK file name can be resolved from
                    // the URL.
                    mFilename = "downfile";
                    String apkFileName = BaseUtil.resolveRemoteFilename(fileloadUrl, ".apk");
                    mFilename = TextUtils.isEmpty(apkFileName) ? mFilename : apkFileName;

                    // Creates the download folder if it is missing, so that opening the temporary
                    // file below does not fail.
                    new File(PopularizeConst.SD_DOWNLOAD_PATH).mkdirs();
                    // 已有的临时文件先改名再删除,重新下载
                    outFile = new File(PopularizeConst.SD_DOWNLOAD_PATH
                            + mFilename + ".tmp");
                    // A leftover temporary file is renamed and then deleted; if the rename fails,
                    // the old file is kept and written over from offset 0.
                    if (outFile.exists()) {
                        boolean success = outFile.renameTo(new File(
                                PopularizeConst.SD_DOWNLOAD_PATH + mFilename + ".laji"));
                        if (success) {
                            File delfile = new File(PopularizeConst.SD_DOWNLOAD_PATH
                                    + mFilename + ".laji");
                            if (delfile.exists()) {
                                delfile.delete();
                            }
                            outFile = new File(PopularizeConst.SD_DOWNLOAD_PATH
                                    + mFilename + ".tmp");
                        }
                    }
                    outputStream = new RandomAccessFile(outFile, "rw");
                    outputStream.seek(0);
                    curSize = 0;
                    // The file is copied in 10 KB chunks.
                    byte[] buffer = new byte[10240];
                    while (!finished) {

                        // Waits in 500 ms steps while `paused` is set, holding the connection
                        // open.
                        while (paused) {
                            Thread.sleep(500);
                        }
                        int readLength = inputStream.read(buffer);
                        if (readLength == -1)
                            break;
                        outputStream.write(buffer, 0, readLength);
                        curSize += readLength;

                        // The float math avoids int overflow of curSize * 100 on large files, e.g.
                        // 5,000,000 of 10,000,000 bytes gives 50.
                        int currentProgress = (int) ((curSize * 100.0f) / length);
                        // Capped at 99 so 100 is never published; `closeInner` sets the value back
                        // to 0 when the download ends.
                        currentProgress = (currentProgress > 99) ? 99 : currentProgress;
                        AppPopularizeUtil.currentProgress = currentProgress;
                        // The loop stops as soon as the written byte count equals the expected
                        // length, without waiting for end of stream.
                        if (curSize != length)
                            Thread.sleep(sleepTime);
                        else
                            break;

                    }
                    // Closes the streams first so the renamed file is complete; this also starts
                    // the next queued download before the install is launched.
                    closeInner();
                    onPostExecute();// 完成文件下载

                } catch (Exception e) {
                    // On failure the progress is reset, the temporary file is removed, and the
                    // whole queue is cleared, so the later `closeInner` in `finally` finds nothing
                    // to start next.
                    currentProgress = 0;
                    deleteDumpFile();
                    e.printStackTrace();

                    cxt.runOnUiThread(new Runnable() {
                        public void run() {

                            Toast.makeText(cxt, "下载失败,请检查网络!", Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    closeInner();
                }
            }

            /**
             * Deletes the partial temporary file on a separate thread and empties the queue.
             */
            private void deleteDumpFile() {

                if (outFile != null && outFile.exists()) {
                    new Thread(new Runnable() {
                        public void run() {
                            BaseUtil.clear(outFile);
                        }
                    }).start();
                }
                AppPopularizeUtil.cleanDownList();

            }

            /**
             * Turns the finished temporary file into the final APK and starts the install, but
             * only if the file reached the expected length.
             */
            private void onPostExecute() {

                try {
                    if (outFile == null) {
                        return;
                    }
                    // A short file is left as it is with no install, e.g. an expected 10,000,000
                    // bytes and a file of 9,990,000 gives a positive difference.
                    if (length - (int) outFile.length() > 0)
                        return;
                    if (outFile != null && outFile.exists()) {
                        File sdkfile = new File(PopularizeConst.SD_DOWNLOAD_PATH
                                + mFilename);
                        // An existing file with the final name is removed first so the rename onto
                        // that name can succeed.
                        if (sdkfile.exists()) {
                            BaseUtil.clear(sdkfile);
                        }
                        outFile.renameTo(new File(
                                PopularizeConst.SD_DOWNLOAD_PATH + mFilename));
                    }

                    BaseUtil.startAppInstall(cxt, PopularizeConst.SD_DOWNLOAD_PATH
                            + mFilename);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            private void closeInner() {
                // 下载结束时会调用两次（正常结束与finally），只处理一次，避免队列中下一个文件被重复下载
                if (finished) return;
                finished = true;
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        if (outputStream != null)
                            outputStream.close();

                        if (httpURLConnection != null)
                            httpURLConnection.disconnect();
                        inputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }

                // Progress goes back to 0 before the next entry starts, so that later calls can
                // tell no download is running.
                currentProgress = 0;
                if (downUrlList != null) {
                    // Removal matches on URL alone, so passing 0 as the byte count still removes
                    // the finished entry.
                    downUrlList.remove(new RemoteFile(fileloadUrl, 0));

                    if (downUrlList.size() > 0) {
                        // The next download starts from the head of the queue with the byte count
                        // that was stored for it, on a new thread.
                        startApkLoad(cxt, downUrlList.get(0).remoteUrl, isfromad, downUrlList.get(0).totalBytes);
                    }
                }

            }

            /**
             * Only sets the flag, so the read loop stops at its next check; this method closes no
             * streams itself.
             */
            public void close() {
                finished = true;

            }
        }

        // Each download runs on its own plain thread, not on a thread pool.
        FileLoadAsync asyncTask = new FileLoadAsync();
        Thread thread = new Thread(asyncTask);
        thread.start();

    }

    /**
     * Queue entry holding a download URL and its expected byte count, where 0 means the size is
     * unknown.
     */
    static class RemoteFile {
        public String remoteUrl;
        public int totalBytes;

        public RemoteFile(String remoteUrl, int totalBytes) {
            this.remoteUrl = remoteUrl;
            this.totalBytes = totalBytes;
        }

        /**
         * Equality uses only `remoteUrl`, so queue lookups and removals that pass 0 as the byte
         * count still match; any other type of object compares as unequal.
         */
        @Override
        public boolean equals(Object o) {
            RemoteFile temp;
            if (o instanceof RemoteFile) {
                temp = (RemoteFile) o;
            } else {
                temp = null;
            }

            if (temp != null) {
                return this.remoteUrl.equals(temp.remoteUrl);
            } else {
                return false;
            }
        }
    }


}
