/*
 * Tests the app's download paths against a local NanoHTTPD server whose fixed routes return a 300
 * KiB payload, echo a request, stall before the body or before the headers, or return 404. The web
 * view is subclassed to record scripts instead of running them, so tests read the bridge's
 * JavaScript callbacks from `js` in order. The bridge callbacks record APK install requests and
 * report success. Update tests call `MainActivity.requestUpdateAPK` on a helper thread, and the
 * bridge tests call `WebAppInterface` download and HTTP methods, waiting on `js` for their
 * results. `tearDown` releases every stalled response before stopping the server.
 */
package com.galsaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;

import com.galsaren.MainActivity;
import com.galsaren.TestUtil;
import com.galsaren.base.MainActivityBase;
import com.galsaren.vpn.AppListActivity;
import com.galsaren.web.PowerWebView;
import com.galsaren.web.WebAppInterface;
import com.galsaren.web.WebAppInterfaceBase;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 300 * 1024 = 307200 bytes, filled once from `Random(7)`, so every run serves the same
     * content.
     */
    private static final byte[] DATA = new byte[300 * 1024];
    /**
     * `stall` blocks on this latch for up to 20 s. `tearDown` opens it so server threads end
     * promptly.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Scripts in call order; `assertPage` relies on indices 0 and 1 being the current download's
     * first calls.
     */
    private final List<String> js = new ArrayList<>();
    private final List<String> installs = new ArrayList<>();
    private NanoHTTPD server;
    private String base;
    private Activity activity;
    private WebAppInterface bridge;

    static {
        new Random(7).nextBytes(DATA);
    }

    @Before
    public void setUp() throws Exception {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                try {
                    switch (s.getUri()) {
                        case "/data.bin":
                            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(DATA), DATA.length);
                        case "/echo": {
                            // NanoHTTPD lowercases header names. A missing content length reads an
                            // empty body. `readFully` waits for exactly that many bytes.
                            byte[] body = new byte[Integer.parseInt(s.getHeaders().getOrDefault("content-length", "0"))];
                            new DataInputStream(s.getInputStream()).readFully(body);
                            // The reply is "method x-test-header body", for example "POST a:b hi".
                            Response r = newFixedLengthResponse(s.getMethod() + " " + s.getHeaders().get("x-test") + " " + new String(body, StandardCharsets.UTF_8));
                            // Lets a test check that response headers are handed back to the page.
                            r.addHeader("X-Reply", "yes");
                            return r;
                        }
                        case "/stall-body": // the headers, then nothing
                            // Declares 1000 bytes, but the first `read` blocks until released and
                            // then signals end of stream. The client gets the headers and no body.
                            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new InputStream() {
                                @Override
                                public int read() {
                                    return stall();
                                }
                            }, 1000);
                        case "/stall-head":
                            // Blocks before any headers are sent, so the client's read times out.
                            stall();
                            return newFixedLengthResponse("late");
                        default:
                            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no");
                    }
                } catch (Exception e) {
                    // Any exception becomes a 500 with the exception text.
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
                }
            }
        };
        // NanoHTTPD's socket read timeout of 5000 ms, with daemon threads.
        server.start(5000, true);
        TestUtil.clearFileProviderRoots();
        base = "http://127.0.0.1:" + server.getListeningPort();
        activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // Scripts are recorded, not run, so the bridge's callbacks can be asserted as strings.
        PowerWebView webView = new PowerWebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                js.add(script);
            }
        };
        bridge = new WebAppInterface(webView, activity, new WebAppInterfaceBase.Callbacks() {
            public void close() {}
            public BetterActivityResult<Intent, ActivityResult> getActivityLauncher() { return null; }
            public void loadPage(int i) {}
            public void loadWebViewContext(String content, String js) {}
            // Records the path and reports result 1 at once; `bridgeDownloads` expects that 1 in
            // the finished callback.
            public void requireInstallAPK(String path, WebAppInterfaceBase.InstallCallback cb) {
                installs.add(path);
                cb.onResult(1);
            }
            public void setOrient(int i) {}
            public void setSwipeRefreshEnable(boolean z) {}
            public void setTitle(String title) {}
        });
    }

    @After
    public void tearDown() {
        // Opens the latch first so stalled responses end before the server stops.
        release.countDown();
        server.stop();
    }

    /**
     * Returns -1 once released or after 20 s, which ends the stalled body as end of stream.
     */
    private int stall() {
        try {
            release.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        return -1;
    }

    // Runs a call that waits on the main looper (as the native side does) and returns its value.
    private static String offMain(Callable<String> call) {
        // A one-element array because the lambda can only capture effectively final locals.
        // Exceptions are swallowed, so a failed call yields null.
        String[] result = {null};
        Thread t = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so one still stuck after the 15 s wait does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        TestUtil.waitUntil(() -> !t.isAlive(), 15000);
        return result[0];
    }

    /**
     * Waits up to 15 s for a recorded script with the prefix and returns the earliest one.
     */
    private String waitForCall(String prefix) {
        TestUtil.waitUntil(() -> js.stream().anyMatch(s -> s.startsWith(prefix)), 15000);
        return js.stream().filter(s -> s.startsWith(prefix)).findFirst().get();
    }

    private String update(MainActivity main, String path, long size, String hash) {
        // Only the URL, size and hash positions (2, 3 and 4) of the offer carry values here.
        return offMain(() -> main.requestUpdateAPK(new String[]{"", "", base + path, String.valueOf(size), hash, "ffff"}));
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Pads to 64 hex digits because `BigInteger` drops leading zeros.
        return String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    @Test
    public void apkUpdateDownloadsChecksAndInstalls() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        // needs Bumper.InstallPackage (another helper's): it opens the installer and reports >= 0
        assertEquals("1|", update(main, "/data.bin", DATA.length, sha256(DATA).substring(0, 32).toUpperCase()));
        // The download lands as `temporary.apk` in the download directory.
        File apk = new File(Bumper.GetDownloadDir(main), "temporary.apk");
        assertArrayEquals(DATA, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getData().toString().endsWith("/temporary.apk"));

        // the same offer again installs the verified download, with the server gone
        server.stop();
        assertEquals("1|", update(main, "/data.bin", DATA.length, sha256(DATA).substring(0, 32).toUpperCase()));
        assertEquals(install.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void apkUpdateRefusesBadDownloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        String hash = sha256(DATA).substring(0, 32);
        // A 404, a size one byte too large, and a wrong hash all give "-11|", and no installer is
        // started.
        assertEquals("-11|", update(main, "/missing", DATA.length, hash));
        assertEquals("-11|", update(main, "/data.bin", DATA.length + 1, hash));
        assertEquals("-11|", update(main, "/data.bin", DATA.length, "0123456789abcdef0123456789abcdef"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void installerOpensThroughFileProvider() throws Exception {
        File apk = new File(Bumper.GetDownloadDir(activity), "temporary.apk");
        Files.write(apk.toPath(), DATA);
        assertTrue(MainActivityBase.InstallAPKImpl(activity, apk.getPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's FileProvider, not a file path.
        assertTrue(install.getData().toString().startsWith("content://com.galsaren.FileProvider/"));
    }

    // The page's callback: started, progress (with the length), then finished.
    private void assertPage(String cb, String finished) {
        // Waits for the finished call (state 2). It then checks the first script is the start call
        // with zeros and the second is progress carrying 307200. Clearing `js` lets the next
        // download start again at index 0.
        assertEquals(finished, waitForCall(cb + ",2,"));
        assertEquals(cb + ",0,0,0,0);", js.get(0));
        assertTrue(js.get(1).startsWith(cb + ",1," + DATA.length + ","));
        js.clear();
    }

    @Test
    public void bridgeDownloads() throws Exception {
        // Downloads to `up.apk` in the temp cache, then asks the callbacks to install it; the
        // finished call carries the install result 1.
        bridge.InstallAPK(7, "up", base + "/data.bin", "h", "cb");
        assertPage("cb(7", "cb(7,2,1,0,0);");
        assertEquals(List.of(Bumper.getTempCacheDir(activity) + "/up.apk"), installs);
        assertArrayEquals(DATA, Files.readAllBytes(new File(installs.get(0)).toPath()));
        bridge.DownloadToTempFileAsync(3, "f.bin", base + "/data.bin", "cb");
        // For a plain download, the finished call carries the byte count, 307200.
        assertPage("cb(3", "cb(3,2," + DATA.length + ",0,0);");
        assertArrayEquals(DATA, Files.readAllBytes(new File(bridge.getTempFilePathInCache("f.bin")).toPath()));
    }

    @Test
    public void bridgeDownloadFailuresLeaveNoFile() {
        bridge.InstallAPK(1, "gone", base + "/missing", "h", "cb");
        bridge.DownloadToTempFileAsync(2, "gone.bin", base + "/missing", "cb");
        // All three downloads run at once; `stall-body` sends headers and then no body.
        bridge.DownloadToTempFileAsync(3, "cut.bin", base + "/stall-body", "cb");
        // a read time-out: the bridge's HTTP request in the meantime (8 s both)
        assertEquals("408:", bridge.httpRequest("GET", base + "/stall-head", null, null));
        // Each failure reports state -1 with zeros.
        assertEquals("cb(1,-1,0,0,0);", waitForCall("cb(1,-"));
        assertEquals("cb(2,-1,0,0,0);", waitForCall("cb(2,-"));
        assertEquals("cb(3,-1,0,0,0);", waitForCall("cb(3,-"));
        assertTrue(installs.isEmpty());
        // Failed downloads remove their partial files.
        assertFalse(new File(bridge.getTempFilePathInCache("gone.bin")).exists());
        assertFalse(new File(bridge.getTempFilePathInCache("cut.bin")).exists());
    }

    @Test
    public void bridgeHttpRequests() throws Exception {
        String body = Base64.encodeToString("hi there".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        bridge.requestURLAsync(5, base + "/echo", "cb", "POST", "X-Test:http://a.example:8080/p", body, false);
        String call = waitForCall("cb(5,");
        // Strips "cb(" and ");" and splits on commas. This is safe since Base64 has no commas. The
        // fields are id, status, quoted Base64 headers and quoted Base64 body.
        String[] args = call.substring(3, call.length() - 2).split(",");
        assertEquals("200", args[1]);
        assertTrue(decode(args[2]).contains("X-Reply: yes"));
        assertEquals("POST http://a.example:8080/p hi there", decode(args[3]));
        bridge.requestURLAsync(6, base + "/missing", "cb", "GET", null, null, false);
        // The server's 404 is passed on as the status, followed by a quoted header argument.
        assertTrue(waitForCall("cb(6,").startsWith("cb(6,404,'"));
        // `httpRequest` returns "status:body"; the header "X-Test:a:b" gives the value "a:b".
        assertEquals("200:POST a:b hi", bridge.httpRequest("POST", base + "/echo", "hi", "X-Test:a:b"));
        // For this 404, `httpRequest` returns "400:" with an empty body.
        assertEquals("400:", bridge.httpRequest("GET", base + "/missing", null, null));
        // a connection reset in the body is a failure, not the part read
        bridge.requestURLAsync(7, resetMidBody(), "cb", "GET", null, null, false);
        // The failed async request reports 400 with null headers and body, not the 4 bytes read.
        assertEquals("cb(7,400,null,null);", waitForCall("cb(7,"));
        assertEquals("400:", bridge.httpRequest("GET", resetMidBody(), null, null));
    }

    // One answer: the headers and part of the body, then a reset.
    private static String resetMidBody() throws Exception {
        // A backlog of 1. The thread serves one connection and closes the socket, so each call
        // builds a new server.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket listening = ss; Socket s = ss.accept()) {
                // Reads the request once so the client's write completes before the reply.
                s.getInputStream().read(new byte[4096]);
                // Claims 100 bytes of body but sends only 4.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart".getBytes(StandardCharsets.UTF_8));
                Thread.sleep(200);
                // A linger of 0 makes the close send a reset instead of a normal end of stream.
                s.setSoLinger(true, 0);
            } catch (Exception ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + ss.getLocalPort() + "/";
    }

    private static String decode(String quoted) {
        // Drops the surrounding quote characters, then decodes the Base64 into UTF-8 text.
        return new String(Base64.decode(quoted.substring(1, quoted.length() - 1), Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
