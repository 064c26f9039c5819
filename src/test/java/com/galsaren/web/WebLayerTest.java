/*
 * Runs FullWebViewActivity under Robolectric and checks the page-facing layer. That covers the
 * "AppBridge" JavaScript interface (files, base64, app info, web-view flags, local backend hosts
 * and local HTTP handlers). It also covers how each kind of body is loaded, back-key handling and
 * the file chooser. setUp sets the home package name and installs the callbacks the activity uses
 * to build its bridge. Those callbacks also pass intercepted requests to AppBootstrap's file
 * server whenever one exists. Helpers open the activity with extras, find its web view and bridge,
 * and make HTTP requests that a test can run on another thread.
 */
package com.galsaren.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galsaren.TestUtil;
import com.galsaren.app.DistributedFileServer;
import com.galsaren.base.AppBootstrap;
import com.galsaren.base.ApplicationBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.galsaren.R;

@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Page-number loads resolve under this name, e.g. type 3 gives base + "app/3.html".
        ApplicationBase.AppLocalHomePackageName = "app";
        // What MainActivityBase.onCreate hands to FullWebViewActivity.
        FullWebViewActivity.mCallbacks = new WebViewActivityBase.WebViewCallbacks() {
            @Override
            public WebAppInterfaceBase GetInterface(PowerWebView webView, Activity activity, WebAppInterfaceBase.Callbacks callbacks) {
                return new WebAppInterface(webView, activity, callbacks);
            }

            @Override
            public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request) {
                DistributedFileServer dist = AppBootstrap.getFileServer();
                // With no file server, null lets the web view load the request itself.
                return dist != null ? dist.ShouldInterceptRequest(view, request) : null;
            }

            @Override
            public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                return false;
            }
        };
    }

    private static FullWebViewActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullWebViewActivity.class).putExtras(extras);
        return Robolectric.buildActivity(FullWebViewActivity.class, intent).setup().get();
    }

    private static PowerWebView web(Activity a) {
        return a.findViewById(R.id.webview1);
    }

    private static WebAppInterface bridge(Activity a) {
        // The shadow returns the object the activity registered under "AppBridge", the same one
        // page scripts would call.
        return (WebAppInterface) shadowOf(web(a)).getJavascriptInterface("AppBridge");
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // "status|X-Page header|body" of a GET, or of a POST of body; the read time-out is shorter than the local server's socket time-out (5 s).
    private static String fetch(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(4000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Status 400 and above is read from the error stream, which can be null for an empty
            // body, hence the null check.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(out);
            conn.disconnect();
            return status + "|" + conn.getHeaderField("X-Page") + "|" + out.toString("UTF-8");
        } catch (Exception e) {
            // Failures turn into an "error ..." string, so the calling assertion shows the cause
            // instead of the client thread dying silently.
            return "error " + e;
        }
    }

    @Test
    public void pageReachesTheBridge() throws Exception {
        FullWebViewActivity a = open(new Intent().putExtra("body", "<p>page</p>"));
        WebAppInterface js = bridge(a);
        assertNotNull(js);

        // files
        String dir = js.getFilesDir();
        String path = dir + "/note.txt";
        // writeFile takes base64 and returns the number of bytes written, 5 for "hello". readFile
        // returns base64.
        assertEquals(5, js.writeFile(path, b64("hello")));
        assertTrue(js.isExists(path) && js.isFile(path) && !js.isdir(path));
        assertEquals(5, js.getFileLength(path));
        assertEquals("hello", js.DecodeBase64Text(js.readFile(path)));
        // readDir joins names with '|'. Padding both ends lets the check match only the whole name
        // "note.txt", not a name that merely contains it.
        assertTrue(("|" + js.readDir(dir) + "|").contains("|note.txt|"));
        assertTrue(js.renameFile(path, dir + "/moved.txt"));
        assertTrue(js.deleteFile(dir + "/moved.txt"));
        assertFalse(js.isExists(dir + "/moved.txt"));
        // A missing file reads as "" rather than null. A write into a missing folder gives -1.
        assertEquals("", js.readFile(path));
        assertEquals(-1, js.writeFile(dir + "/no/such/dir/f", b64("x")));
        // nothing outside the app's own folders
        File outside = tmp.newFile("outside.txt");
        Files.write(outside.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Outside the app's folders, a read gives "", a write -1 and a delete false, and the file
        // keeps its content.
        assertEquals("", js.readFile(outside.getPath()));
        assertEquals(-1, js.writeFile(outside.getPath(), b64("x")));
        assertFalse(js.deleteFile(outside.getPath()));
        assertEquals("kept", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));

        // base64
        assertEquals("5L2g5aW9", js.EncodeBase64Text("你好"));
        assertEquals("你好", js.DecodeBase64Text("5L2g5aW9"));

        // app info
        assertEquals("1.0.57", js.getAppVersionString());

        // web-view control
        PowerWebView w = web(a);
        js.loadHtml("<b>shown</b>");
        assertEquals("<b>shown</b>", shadowOf(w).getLastLoadDataWithBaseURL().data);
        js.setCheckGoBack(false);
        assertFalse(w.isBackNavigationEnabled());
        js.setBackToClose(true);
        assertTrue(w.isFinishOnBack());

        // local backend hosts
        assertEquals(1, js.AddLocalBackendHost("Example.test:8080"));
        assertEquals(0, js.AddLocalBackendHost("example.test:8080"));
        assertEquals(1, js.RemoveLocalBackendHost("EXAMPLE.test:8080"));
        assertEquals(0, js.RemoveLocalBackendHost("example.test:8080"));
        js.AddLocalBackendHost("a.test:1");
        js.AddLocalBackendHost("b.test:2");
        assertEquals(2, js.ClearLocalBackendHost());
    }

    @Test
    public void pageServesLocalHttpRequests() throws Exception {
        String base = AppBootstrap.startLocalServer(RuntimeEnvironment.getApplication());
        assertNotNull(base);
        FullWebViewActivity a = open(new Intent().putExtra("body", "<p>server</p>"));
        WebAppInterface js = bridge(a);
        ShadowWebView sw = shadowOf(web(a));
        // Requests under /handlers/echo/ now go to the page. Each one calls onLocalHttp with a
        // numeric id and waits for the page's result.
        assertEquals(1, js.RegisterRequestHandler("echo", "onLocalHttp"));

        String[] answer = new String[1];
        // fetch blocks until the page answers, so it runs on its own thread while the test thread
        // plays the page.
        Thread client = new Thread(() -> answer[0] = fetch(base + "handlers/echo/x?q=1", "ping"));
        client.start();
        TestUtil.waitUntil(() -> sw.getLastEvaluatedJavascript() != null
                && sw.getLastEvaluatedJavascript().startsWith("onLocalHttp("), 20000);
        String call = sw.getLastEvaluatedJavascript();
        // The id is the text between "onLocalHttp(" and the first ')', e.g. "onLocalHttp(7)" gives
        // 7.
        int id = Integer.parseInt(call.substring("onLocalHttp(".length(), call.indexOf(')')));

        // The params hold the method, the body in base64, and the path and query as separate
        // fields.
        JSONObject params = new JSONObject(js.getLocalHttpServeParams(id));
        assertEquals("POST", params.getString("method"));
        assertEquals("ping", new String(Base64.decode(params.getString("body"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals("/handlers/echo/x", params.getString("uri"));
        assertEquals("q=1", params.getString("query"));
        // The result's status, headers and base64 body form the HTTP reply, so the waiting fetch
        // returns "201|yes|pong".
        assertEquals(1, js.setLocalHttpServeResult(id, "{\"status\":201,\"headers\":{\"Content-Type\":\"text/plain\","
                + "\"X-Page\":\"yes\"},\"body\":\"" + b64("pong") + "\"}"));
        client.join(20000);
        assertEquals("201|yes|pong", answer[0]);
        // An id answers only once: a second result returns 0, and its params are gone.
        assertEquals(0, js.setLocalHttpServeResult(id, "{}"));
        assertNull(js.getLocalHttpServeParams(id));

        assertEquals(1, js.UnRegisterRequestHandler("echo"));
        // After unregistering, the same path gets a 404.
        assertTrue(fetch(base + "handlers/echo/x", null).startsWith("404|"));
    }

    @Test
    public void fullWebViewOpensEachBody() {
        // A "url:" prefix loads the rest as a URL; any other body is loaded as HTML data.
        FullWebViewActivity a = open(new Intent().putExtra("body", "url:http://127.0.0.1:9/p.html"));
        assertEquals("http://127.0.0.1:9/p.html", shadowOf(web(a)).getLastLoadedUrl());

        a = open(new Intent().putExtra("body", "<p>content</p>").putExtra("jscode", "ready();"));
        PowerWebView w = web(a);
        ShadowWebView sw = shadowOf(w);
        assertEquals("<p>content</p>", sw.getLastLoadDataWithBaseURL().data);
        // jscode does not run at load. It runs only when the client's onPageFinished fires.
        assertNull(sw.getLastEvaluatedJavascript());
        sw.getWebViewClient().onPageFinished(w, "about:blank");
        assertEquals("ready();", sw.getLastEvaluatedJavascript());

        // a page number: the home package's <n>.html on the local server
        String base = AppBootstrap.startLocalServer(RuntimeEnvironment.getApplication());
        assertEquals(base + "app/3.html", shadowOf(web(open(new Intent().putExtra("type", 3)))).getLastLoadedUrl());
        // The "port" extra picks the page number just as "type" does.
        w = web(open(new Intent().putExtra("port", 5)));
        sw = shadowOf(w);
        assertEquals(base + "app/5.html", sw.getLastLoadedUrl());

        // after an error page the redirect loads, and the history before it goes
        w.setClearPreviousHistory(true);
        w.loadData("<html></html>", "text/html", "UTF-8");
        w.setErrorRedirectURL(base + "app/main.html");
        // Finishing the error page loads the redirect URL. Because setClearPreviousHistory was
        // set, it also clears the history.
        sw.getWebViewClient().onPageFinished(w, "about:blank");
        assertEquals(base + "app/main.html", sw.getLastLoadedUrl());
        assertTrue(sw.wasClearHistoryCalled());
    }

    @Test
    public void backNavigation() {
        // twice back closes
        FullWebViewActivity a = open(new Intent().putExtra("body", "url:http://127.0.0.1:9/a.html").putExtra("twicebackclose", true));
        ShadowWebView sw = shadowOf(web(a));
        // With twicebackclose, the first back goes back in history and the second closes the
        // activity, although canGoBack is still true.
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // back walks the history; hooked, back goes to the page; back-to-close closes
        FullWebViewActivity b = open(new Intent().putExtra("body", "url:http://127.0.0.1:9/b.html"));
        sw = shadowOf(web(b));
        sw.setCanGoBack(true);
        b.onBackPressed();
        b.onBackPressed();
        assertEquals(2, sw.getGoBackInvocations());
        assertFalse(b.isFinishing());
        // While back is hooked, the key calls the page's own onBackPressed if it has one, and
        // goBack is not called.
        bridge(b).setHookBackPress(true);
        b.onBackPressed();
        assertEquals("if(window.onBackPressed)onBackPressed();", sw.getLastEvaluatedJavascript());
        assertEquals(2, sw.getGoBackInvocations());
        assertFalse(b.isFinishing());
        bridge(b).setHookBackPress(false);
        bridge(b).setBackToClose(true);
        b.onBackPressed();
        assertTrue(b.isFinishing());

        // without history checks, back closes even with history
        FullWebViewActivity c = open(new Intent().putExtra("body", "url:http://127.0.0.1:9/c.html").putExtra("checkback", false));
        shadowOf(web(c)).setCanGoBack(true);
        c.onBackPressed();
        assertTrue(c.isFinishing());
        assertEquals(0, shadowOf(web(c)).getGoBackInvocations());
    }

    @Test
    public void fileChooserReturnsThePick() {
        FullWebViewActivity a = open(new Intent().putExtra("body", "<input type=file>"));
        PowerWebView w = web(a);
        ShadowActivity sa = shadowOf(a);
        Uri pick = Uri.parse("content://media/external/images/media/7");
        Uri[][] got = new Uri[2][];

        // With null params the chooser handler returns true and starts a chooser around an image
        // GET_CONTENT intent. The picked Uri comes back to the callback as a one-element array.
        assertTrue(shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> got[0] = v, null));
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        sa.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(pick));
        assertArrayEquals(new Uri[]{pick}, got[0]);

        // a cancelled pick gives the page nothing
        got[1] = new Uri[0];
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> got[1] = v, null);
        started = sa.getNextStartedActivityForResult();
        sa.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(got[1]);

        // a capture with no camera app ends the pick empty too
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        got[1] = new Uri[0];
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> got[1] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        assertNull(got[1]);
    }
}
