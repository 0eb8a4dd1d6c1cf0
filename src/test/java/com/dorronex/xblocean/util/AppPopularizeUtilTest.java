/*
 * Exercises AppPopularizeUtil's handling of a promoted app link against a local HttpServer:
 * launching an installed app, sending the user to a store, loading a page in the WebView, or
 * downloading an APK into PopularizeConst.SD_DOWNLOAD_PATH and handing it to the installer. The
 * util works on background threads and posts back to the main looper, so tests poll with waitFor,
 * which idles the looper between checks. The server counts requests per file and can stall or
 * break a response, which lets tests check queueing, progress and failure. Static state in the
 * util is reset before each test.
 */
package com.dorronex.xblocean.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.dorronex.xblocean.Device;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class AppPopularizeUtilTest {
    private static final String GAME = "com.game.pirates";
    private static final String APK = "application/vnd.android.package-archive";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bodies served by name; written from the test thread and read from server threads, hence a
     * concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Request count per file name, used to prove a file was fetched once, twice or not at all.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * The test releases gate to let a "slow-" file send its second half, and start to let it send
     * its first; JUnit makes a new instance per test, so both begin closed every time.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final CountDownLatch start = new CountDownLatch(1);
    private HttpServer server;
    private Activity activity;
    private WebView web;

    @Before
    public void setUp() throws IOException {
        // SD_DOWNLOAD_PATH was fixed when PopularizeConst loaded; pointing external storage at its
        // parent makes the shadow environment agree with it.
        ShadowEnvironment.setExternalStorageDirectory(new File(PopularizeConst.SD_DOWNLOAD_PATH).getParentFile().toPath());
        // Removes files left by an earlier test, since an existing full-size file skips the
        // download.
        BaseUtil.clear(new File(PopularizeConst.SD_DOWNLOAD_PATH));
        AppPopularizeUtil.resetCurrentProgress();
        AppPopularizeUtil.cleanDownList();
        // The flag is static, so a dialog left open by an earlier test would otherwise still count
        // as showing.
        AppPopularizeUtil.dialogShowing = false;
        Device.network(ConnectivityManager.TYPE_WIFI, "WIFI");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        web = new WebView(activity);

        // "slow-" files wait for start before the first byte and at half way for the gate; "broken-" ones break off after 50 KB.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than one thread, so a stalled "slow-" response does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            hits.computeIfAbsent(name, n -> new AtomicInteger()).incrementAndGet();
            byte[] body = files.get(name);
            // Length 0 makes the server send the body chunked, so a broken file's size is never
            // announced; other files send their exact length.
            exchange.sendResponseHeaders(200, name.startsWith("broken-") ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            if (name.startsWith("broken-")) {
                out.write(body, 0, 50_000);
                out.flush();
                // Throwing after 50,000 bytes makes the server drop the connection, so the
                // download ends early.
                throw new IOException("connection lost");
            }
            try {
                // Waits are capped at 10 s so a test that never releases a latch still ends.
                if (name.startsWith("slow-")) start.await(10, TimeUnit.SECONDS);
                out.write(body, 0, body.length / 2);
                out.flush();
                if (name.startsWith("slow-")) gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases any stalled handler before stopping, so no server thread is left waiting.
        start.countDown();
        gate.countDown();
        server.stop(0);
    }

    private String serve(String name, int size) {
        byte[] body = new byte[size];
        // (byte)(i * 31) gives varied content, so a byte-for-byte compare notices missing or
        // shifted ranges.
        for (int i = 0; i < size; i++) body[i] = (byte) (i * 31);
        files.put(name, body);
        // Port 0 in setUp let the system pick a free port; the real one is read back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private int hits(String name) {
        // 0 for a file that was never requested.
        return hits.containsKey(name) ? hits.get(name).get() : 0;
    }

    private void openApk(String url, int totalBytes) {
        // The ten-argument form with the size given; 21 passes the system check that 99 fails in
        // tooOldSystemGetsAOneButtonPrompt.
        AppPopularizeUtil.openApkbrowser(activity, web, GAME, "海盗", 21, url, "", totalBytes, false, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s, idling the main looper each round
        // because the util posts its results there.
        for (int i = 0; i < 500; i++) {
            idle();
            T v = value.get();
            // null and FALSE mean not yet; any other value, including 0 or true, is returned.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private Intent startedActivity() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // null when no AlertDialog has been shown in this test.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void apkOnWifiIsDownloadedWholeAndHandedToTheInstaller() throws Exception {
        // On Wi-Fi the download starts without a dialog.
        String url = serve("pirates.apk", 300_000);
        openApk(url, 300_000);
        Intent install = waitFor(this::startedActivity);
        assertEquals(APK, install.getType());
        // The content URI uses the app's fileprovider authority and a "download" path for the
        // saved file.
        assertEquals("content://com.dorronex.xblocean.fileprovider/download/pirates.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is saved whole under its URL file name, and the .tmp file it was written to is
        // gone.
        assertArrayEquals(files.get("pirates.apk"), Files.readAllBytes(new File(PopularizeConst.SD_DOWNLOAD_PATH + "pirates.apk").toPath()));
        assertFalse(new File(PopularizeConst.SD_DOWNLOAD_PATH + "pirates.apk.tmp").exists());
        // Progress is back to 0 once the download completes.
        assertEquals(0, AppPopularizeUtil.getCurrentProgress());
        assertEquals(1, hits("pirates.apk"));
    }

    @Test
    public void tooOldSystemGetsAOneButtonPrompt() {
        // Eight-argument form; with 99 the util shows a notice with only the left button visible
        // instead of acting.
        AppPopularizeUtil.openApkbrowser(activity, web, GAME, "海盗", 99, "https://game.test/p.apk", "", false);
        assertEquals("当前手机系统版本太低，不支持下载安装海盗", shadowOf(dialog()).getMessage());
        assertEquals("确定", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void installedAppIsOfferedAndTheRightButtonLaunchesIt() {
        Device.install(GAME);
        // The flag is static, so it is set only around the call and put back before any assertion
        // can fail.
        PopularizeConst.isLandscapeScreen = true;
        AppPopularizeUtil.openApkbrowser(activity, web, GAME, "海盗王国大冒险", 21, "https://game.test/p.apk", "", 0, false, false);
        PopularizeConst.isLandscapeScreen = false;
        // The seven-character name is cut to its first six in both the message and the button
        // label.
        assertEquals("海盗王国大冒已安装,是否前往海盗王国大冒?", shadowOf(dialog()).getMessage());
        Button right = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("打开海盗王国大冒", right.getText());
        assertEquals(38f, right.getTextSize(), 0.01f);
        // Landscape gives a dialog half the display width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2, dialog().getWindow().getAttributes().width);
        // The right button starts the installed app through the launch intent that Device.install
        // registered.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(GAME, startedActivity().getComponent().getPackageName());

        Device.install("com.dorronex.cloudtree");
        // openYdsbrowser takes only the URL; for this apk it checks a fixed package and name.
        AppPopularizeUtil.openYdsbrowser(activity, web, "https://game.test/cloudtree.apk");
        assertEquals("云朵树已安装,是否前往云朵树?", shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.dorronex.cloudtree", startedActivity().getComponent().getPackageName());
    }

    @Test
    public void marketOfThePhoneMakerElseAGeneralOneOpensTheAppPage() {
        String url = serve("pirates.apk", 300_000);
        // The maker is set before any store is installed, so at first only the general store
        // exists and is used.
        ShadowBuild.setManufacturer("Xiaomi");
        Device.install("com.tencent.android.qqdownloader");
        openApk(url, 300_000);
        Intent market = startedActivity();
        assertEquals("market://details?id=" + GAME, market.getDataString());
        assertEquals("com.tencent.android.qqdownloader", market.getPackage());

        // Once the maker's own store is installed it is preferred over the general one.
        Device.install("com.xiaomi.market");
        openApk(url, 300_000);
        assertEquals("com.xiaomi.market", startedActivity().getPackage());

        // This maker's store has its own package and URI scheme, and its URI ends in the game's
        // package.
        ShadowBuild.setManufacturer("samsung");
        Device.install("com.sec.android.app.samsungapps");
        openApk(url, 300_000);
        market = startedActivity();
        assertEquals("com.sec.android.app.samsungapps", market.getPackage());
        assertTrue(market.getDataString().endsWith(GAME));
        // None of the three store cases requested the file.
        assertEquals(0, hits("pirates.apk"));
    }

    @Test
    public void pageUrlLoadsInTheWebView() {
        // A URL whose last segment is not an apk file is loaded in the WebView.
        openApk("https://game.test/pirates", 0);
        assertEquals("https://game.test/pirates", shadowOf(web).getLastLoadedUrl());
        AppPopularizeUtil.openYdsbrowser(activity, web, "https://game.test/cloudtree");
        assertEquals("https://game.test/cloudtree", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void apkAlreadyDownloadedWholeGoesStraightToTheInstaller() throws Exception {
        new File(PopularizeConst.SD_DOWNLOAD_PATH).mkdirs();
        // The file's bytes differ from the served ones; the matching size alone is enough for the
        // util to skip the download.
        Files.write(new File(PopularizeConst.SD_DOWNLOAD_PATH + "pirates.apk").toPath(), new byte[150_000]);
        Device.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        openApk(serve("pirates.apk", 150_000), 150_000);
        assertEquals(APK, startedActivity().getType());
        assertNull(dialog());
        // Even on mobile data no dialog is shown and the server is never asked.
        assertEquals(0, hits("pirates.apk"));
    }

    @Test
    public void offWifiTheDownloadDialogAsksFirstAndItsRightButtonDownloads() throws Exception {
        Device.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        String url = serve("pirates.apk", 300_000);
        openApk(url, 300_000);
        // 0.29M is 300,000 / 1,048,576 = 0.286, rounded to two places.
        assertEquals("文件名:pirates.apk\n保存路径:内部存储/Downloads\n大小:0.29M", shadowOf(dialog()).getMessage());
        assertEquals("取消", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The left button cancels and clears dialogShowing, so the next call can show a dialog
        // again.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(AppPopularizeUtil.dialogShowing);

        openApk(url, 300_000);
        // Cancelling by back key or outside touch must clear dialogShowing too.
        dialog().cancel();
        idle();
        assertFalse(AppPopularizeUtil.dialogShowing);

        openApk(url, 300_000);
        Button right = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("本地下载", right.getText());
        // Nothing has been fetched before the right button is clicked.
        assertEquals(Color.parseColor("#e33e0e"), right.getCurrentTextColor());
        assertEquals(0, hits("pirates.apk"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(APK, waitFor(this::startedActivity).getType());
        assertEquals(1, hits("pirates.apk"));
    }

    @Test
    public void eightArgumentFormTakesTheSizeFromTheServerAndIgnoresSmallFiles() throws Exception {
        Device.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // Without a size the util asks the server first; that request is the single hit awaited
        // here.
        AppPopularizeUtil.openApkbrowser(activity, web, GAME, "海盗", 21, serve("tiny.apk", 90_000), "", false);
        waitFor(() -> hits("tiny.apk") == 1);
        // Gives the answer time to reach the main looper, so the null dialog really means a
        // 90,000-byte file is not offered.
        Thread.sleep(200);
        idle();
        assertNull(dialog());

        AppPopularizeUtil.openApkbrowser(activity, web, GAME, "海盗", 21, serve("pirates.apk", 524_288), "", false);
        AlertDialog asked = waitFor(AppPopularizeUtilTest::dialog);
        // 524,288 / 1,048,576 = 0.5, shown as 0.5M, so the size came from the server.
        assertTrue(shadowOf(asked).getMessage().toString().endsWith("大小:0.5M"));
    }

    @Test
    public void failedDownloadToastsRemovesThePartialFileAndEmptiesTheQueue() throws Exception {
        String url = serve("broken-pirates.apk", 300_000);
        openApk(url, 300_000);
        // A truncated download toasts and deletes its .tmp file.
        waitFor(() -> "下载失败,请检查网络!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !new File(PopularizeConst.SD_DOWNLOAD_PATH + "broken-pirates.apk.tmp").exists());
        assertEquals(0, AppPopularizeUtil.getCurrentProgress());
        // A second request fetches again, showing the failed item left the queue.
        openApk(url, 300_000);
        waitFor(() -> hits("broken-pirates.apk") == 2);
    }

    @Test
    public void secondApkWaitsForTheFirstAndEachIsFetchedOnce() throws Exception {
        openApk(serve("slow-pirates.apk", 300_000), 300_000);
        // The first download is now stalled before its first byte.
        waitFor(() -> hits("slow-pirates.apk") == 1);
        // Asked for while the first is still at 0%.
        AppPopularizeUtil.openApkbrowser(activity, web, "com.game.islands", "岛屿", 21, serve("islands.apk", 200_000), "", 200_000, false, false);
        idle();
        Thread.sleep(200);
        // The second apk is only queued: 200 ms later it still has no request.
        assertEquals(0, hits("islands.apk"));
        start.countDown();
        // With the first half sent, progress is above 0 but at most 99 while the gate holds back
        // the rest.
        int progress = waitFor(() -> AppPopularizeUtil.getCurrentProgress() > 0 ? AppPopularizeUtil.getCurrentProgress() : null);
        assertTrue(progress <= 99);

        gate.countDown();
        // The installers open in request order: the first apk, then the queued one.
        assertTrue(waitFor(this::startedActivity).getDataString().endsWith("/slow-pirates.apk"));
        assertTrue(waitFor(this::startedActivity).getDataString().endsWith("/islands.apk"));
        Thread.sleep(300);
        // Each file was requested exactly once.
        assertEquals(1, hits("slow-pirates.apk"));
        assertEquals(1, hits("islands.apk"));
    }
}
