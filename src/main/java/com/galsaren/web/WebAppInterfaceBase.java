/*
 * Exposes native Android services to JavaScript running in a PowerWebView through
 * @JavascriptInterface methods, and calls back into the page by running generated script with
 * evaluateJavascript. Many bridge methods are thin synchronous wrappers over Bumper, AppConfig,
 * VpnPrefs, PowerWebView or the package manager, and they signal failure with sentinel values such
 * as -1, "" or null. The slower jobs (remote calls, URL requests, downloads and APK installs) move
 * to BackgroundExecutor and report to a named page callback on the UI thread. serveLocalRequest
 * works the other way round: a local HTTP server thread hands a request to a page function, then
 * blocks on a latch kept in pendingRequests until the page posts its answer through
 * setLocalHttpServeResult. Deletes, renames, reads, writes and download targets are limited to the
 * app's own directories by isAppPath.
 */
package com.galsaren.web;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.galsaren.app.AppConfig;
import com.galsaren.app.AppStrings;
import com.galsaren.app.BetterActivityResult;
import com.galsaren.app.BackgroundExecutor;
import com.galsaren.app.Bumper;
import com.galsaren.app.DistributedFileServer;
import com.galsaren.app.FileDownloader;
import com.galsaren.vpn.AppListActivity;
import com.galsaren.vpn.TProxyService;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import prefs.VpnPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterfaceBase {
    /**
     * Static, so ids stay unique across every bridge instance in the process; incrementAndGet is
     * called before use, so the first request gets id 2.
     */
    private static final AtomicInteger requestIdCounter = new AtomicInteger(1);
    protected Activity activity;
    protected Callbacks callbacks;
    /**
     * Keyed by request id and touched from three threads: registerLocalRequest writes on the UI
     * thread, the HTTP server thread waits and removes, and the page's bridge calls read and fill
     * entries. The concurrent map is what makes that sharing work without extra locks.
     */
    private final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    private final String vpnPermissionName = Manifest.permission.BIND_VPN_SERVICE;
    /**
     * Target of every evaluateJs call and of the back-press and history setters below.
     */
    protected PowerWebView webView;

    /**
     * callbacks may be null; every method below that uses it checks for null first and otherwise
     * does nothing.
     */
    public WebAppInterfaceBase(PowerWebView webView, Activity activity, Callbacks cb) {
        this.activity = activity;
        this.callbacks = cb;
        this.webView = webView;
    }

    // Hands a local HTTP request to the page's JS handler and waits up to 90 s for the
    // result that the page delivers through setLocalHttpServeResult.
    protected NanoHTTPD.Response serveLocalRequest(String method, NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Response response;
        // The session is serialized to JSON before the page is involved; null means serialization
        // failed, so a 500 goes back at once and nothing is registered.
        String reqParams = DistributedFileServer.HttpSessionToJson(session);
        if (reqParams == null) {
            return DistributedFileServer.response500(session);
        }
        int requestId = requestIdCounter.incrementAndGet();
        // Count of one: setLocalHttpServeResult counts it down once the page has answered.
        CountDownLatch latch = new CountDownLatch(1);
        // evaluateJavascript must run on the UI thread, so registration and the page call are
        // posted there while this server thread only waits.
        this.activity.runOnUiThread(() -> registerLocalRequest(latch, reqParams, requestId, method));
        try {
            // A false return means 90 seconds passed with no answer from the page.
            if (!latch.await(90L, TimeUnit.SECONDS)) {
                // registerLocalRequest runs on the UI thread: drop the entry there, after it
                this.activity.runOnUiThread(() -> this.pendingRequests.remove(requestId));
                return DistributedFileServer.response500(session);
            }
            // After the latch opens, the entry carries the page's result string, written before
            // countDown, so the latch makes it visible here.
            PendingRequest pr = this.pendingRequests.get(requestId);
            if (pr != null) {
                this.pendingRequests.remove(requestId);
                // A null or empty answer from the page becomes an empty default response rather
                // than an error.
                if (pr.result == null || pr.result.length() == 0) {
                    return NanoHTTPD.newFixedLengthResponse("");
                }
                try {
                    // The expected answer is a JSON object with optional "status", "headers" and a
                    // base64 "body", for example
                    // {"status":201,"headers":{"Content-Type":"application/json"},"body":"e30="}.
                    JSONObject result = new JSONObject(pr.result);
                    int status = 0;
                    NanoHTTPD.Response.Status st = NanoHTTPD.Response.Status.OK;
                    if (result.has("status")) {
                        status = result.getInt("status");
                    } else {
                        status = 200;
                    }
                    // A missing status or a status of 0 becomes 200; a code that NanoHTTPD's
                    // lookup does not know returns null, so st stays OK.
                    NanoHTTPD.Response.Status st2 = NanoHTTPD.Response.Status.lookup(status == 0 ? 200 : status);
                    if (st2 != null) {
                        st = st2;
                    }
                    // Plain text unless a header named content-type in any letter case has a
                    // non-blank value, which is trimmed and used; if several keys differ only in
                    // case, the last one iterated wins.
                    String mime = NanoHTTPD.MIME_PLAINTEXT;
                    JSONObject headers = null;
                    if (result.has("headers")) {
                        headers = result.getJSONObject("headers");
                        Iterator<String> it = headers.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (key.toLowerCase(Locale.ROOT).equals("content-type")) {
                                String valString = headers.getString(key);
                                if (valString.trim().length() > 0) {
                                    mime = valString.trim();
                                }
                            }
                        }
                    }
                    // A missing or empty body still produces a response carrying the chosen status
                    // and mime type, built further down.
                    if (!result.has("body")) {
                        response = null;
                    } else {
                        String refbody = result.getString("body");
                        if (refbody.length() <= 0) {
                            response = null;
                        } else {
                            // The body is base64 on the wire; if it decodes to zero bytes the
                            // response is empty but keeps its status and type.
                            byte[] body = Base64.decode(refbody, Base64.DEFAULT);
                            if (body.length <= 0) {
                                response = NanoHTTPD.newFixedLengthResponse(st, mime, "");
                            } else if (mime.toLowerCase(Locale.ROOT).startsWith("text/")) {
                                response = NanoHTTPD.newFixedLengthResponse(st, mime, new String(body, StandardCharsets.UTF_8));
                            } else {
                                response = NanoHTTPD.newFixedLengthResponse(st, mime, new ByteArrayInputStream(body), body.length);
                            }
                        }
                    }
                    if (response == null) {
                        response = NanoHTTPD.newFixedLengthResponse(st, mime, "");
                    }
                    // The remaining headers are copied as given. Content-Length and Content-Type
                    // are skipped because NanoHTTPD derives them from the body and the mime
                    // argument.
                    if (headers != null) {
                        Iterator<String> it2 = headers.keys();
                        while (it2.hasNext()) {
                            String key2 = it2.next();
                            String keyL = key2.toLowerCase(Locale.ROOT);
                            if (!keyL.equals("content-length") && !keyL.equals("content-type")) {
                                response.addHeader(key2, headers.getString(key2));
                            }
                        }
                    }
                    return response;
                } catch (JSONException e) {
                    return DistributedFileServer.response500(session);
                }
            }
            // Reached when the latch opened but no entry is left for this id.
            return DistributedFileServer.response404(session, "");
        } catch (InterruptedException e2) {
            return DistributedFileServer.response500(session);
        }
    }

    /**
     * The entry must be in the map before the script runs, because the page function calls
     * getLocalHttpServeParams with this id to read the request. For method "onServe" and id 7 the
     * script is "onServe(7);".
     */
    private void registerLocalRequest(CountDownLatch latch, String reqParams, int requestId, String method) {
        PendingRequest pr = new PendingRequest();
        pr.latch = latch;
        pr.params = reqParams;
        this.pendingRequests.put(requestId, pr);
        final String cmd = method + "(" + requestId + ");";
        this.webView.evaluateJavascript(cmd, null);
    }

    /**
     * The page calls this with the id it was given to fetch the request JSON; null when the id is
     * unknown or already removed after a timeout.
     */
    @JavascriptInterface
    public String getLocalHttpServeParams(int requestId) {
        PendingRequest pr = this.pendingRequests.get(requestId);
        if (pr != null) {
            return pr.params;
        }
        return null;
    }

    /**
     * Stores the page's JSON answer and releases the waiting server thread. Returns 1 if the id
     * was pending and 0 otherwise, as happens after the 90 s timeout has removed it.
     */
    @JavascriptInterface
    public int setLocalHttpServeResult(int requestId, String body) {
        PendingRequest pr = this.pendingRequests.get(requestId);
        if (pr != null) {
            pr.result = body;
            pr.latch.countDown();
            return 1;
        }
        return 0;
    }

    /**
     * Synchronous and on the caller's thread; only commands of 1000 or more reach
     * Bumper.RemoteCall, lower ones return "" without any call.
     */
    @JavascriptInterface
    public String remoteCall(int cmd, String body) {
        if (cmd >= 1000) {
            return Bumper.RemoteCall(cmd, body);
        }
        return "";
    }

    /**
     * Same gate as remoteCall but run on the shared background executor, so the page's bridge call
     * returns at once and the result comes later through the callback.
     */
    @JavascriptInterface
    public void remoteCallAsync(final int cmd, final String body, final String callback, final int requestId) {
        BackgroundExecutor.executor.execute(() -> remoteCallNow(cmd, body, callback, requestId));
    }

    private void remoteCallNow(final int cmd, final String body, final String callback, final int requestId) {
        // Unlike remoteCall, a null body is passed on as "".
        final String callResult = cmd >= 1000 ? Bumper.RemoteCall(cmd, body != null ? body : "") : "";
        // With no callback name the result is computed and dropped; otherwise delivery is posted
        // to the UI thread, where evaluateJs has to run.
        if (this.webView != null && callback != null && callback.length() > 0) {
            this.activity.runOnUiThread(() -> notifyRemoteCallResult(callback, requestId, cmd, callResult));
        }
    }

    // Calls callback(requestId, cmd[, base64Result]) in the page.
    private void notifyRemoteCallResult(String callback, int requestId, int cmd, String callResult) {
        String cmdStr = callback + "(" + requestId + "," + cmd;
        if (callResult != null && callResult.length() > 0) {
            // The result is base64-encoded so quotes or newlines in it cannot break the generated
            // script. Example: callback "cb", id 3, cmd 1001, result "ok" gives cb(3,1001,'b2s=');
            byte[] encbytes = callResult.getBytes(StandardCharsets.UTF_8);
            cmdStr = cmdStr + ",'" + Base64.encodeToString(encbytes, Base64.NO_WRAP) + "'";
        }
        evaluateJs(cmdStr + ");");
    }

    @JavascriptInterface
    public String localCall(int cmd, String body) {
        // Passed straight to Bumper with no command-number gate and on the calling thread.
        return Bumper.localCall(cmd, body);
    }

    @JavascriptInterface
    public void requestURLAsync(final int requestId, final String url, final String callback, final String reqType, final String headers, final String body, final boolean headerOnly) {
        BackgroundExecutor.executor.execute(() -> requestURLNow(requestId, url, callback, body, reqType, headers, headerOnly));
    }

    // Results go to callback(requestId, status, base64HeadersOrNull, base64BodyOrNull).
    private void requestURLNow(final int requestId, final String url, final String callback, final String body, final String reqType, final String headers, final boolean headerOnly) {
        URL realURL;
        try {
            // A malformed URL is reported as status 400 with null headers and body.
            realURL = new URL(url);
        } catch (Exception e) {
            if (callback != null && callback.length() > 0) {
                this.activity.runOnUiThread(() -> notifyRequestFailed(callback, requestId, 400));
            }
            return;
        }
        HttpURLConnection connection;
        try {
            // Fails for schemes that do not give an HttpURLConnection, since the cast throws; also
            // reported as 400.
            connection = (HttpURLConnection) realURL.openConnection();
        } catch (Exception e) {
            if (callback != null && callback.length() > 0) {
                this.activity.runOnUiThread(() -> notifyRequestFailed(callback, requestId, 400));
            }
            return;
        }
        int code;
        byte[] data;
        ByteArrayOutputStream baos;
        try {
            // The body arrives base64-encoded; a null or empty body stays zero bytes.
            byte[] bodybytes = new byte[0];
            if (body != null && body.length() > 0) {
                bodybytes = Base64.decode(body, Base64.DEFAULT);
            }
            // A null method defaults to GET.
            String method = reqType == null ? "GET" : reqType;
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            boolean bodyInput = false;
            // Only POST sends a body. Fixed-length streaming sends Content-Length up front and
            // avoids buffering the whole body; for other methods bodybytes is not sent at all.
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bodybytes.length);
                bodyInput = true;
            }
            if (headers != null && headers.length() > 0) {
                // Each line is split at its first colon only, so values may contain colons, e.g.
                // "Range:bytes=0-99" sets Range to "bytes=0-99"; lines with no colon are skipped.
                for (String header : headers.split("\n")) {
                    String[] items = header.split(":", 2);
                    if (items.length > 1) {
                        connection.setRequestProperty(items[0], items[1]);
                    }
                }
            }
            if (bodyInput && bodybytes.length > 0) {
                OutputStream os = connection.getOutputStream();
                os.write(bodybytes);
                os.close();
            }
            // Sends the request and reads the status line; the timeouts above apply here.
            code = connection.getResponseCode();
            // Header-only requests and 204 responses skip the body read and report headers with a
            // null body.
            if (headerOnly || code == 204) {
                if (callback != null && callback.length() > 0) {
                    final String headerLiteral = formatHeadersArg(connection);
                    this.activity.runOnUiThread(() -> notifyRequestHeaders(callback, requestId, code, headerLiteral));
                }
                connection.disconnect();
                return;
            }
            data = new byte[1000];
            baos = new ByteArrayOutputStream();
        } catch (SocketTimeoutException e) {
            if (callback != null && callback.length() > 0) {
                this.activity.runOnUiThread(() -> notifyRequestFailed(callback, requestId, 408));
            }
            return;
        } catch (Exception e) {
            if (callback != null && callback.length() > 0) {
                this.activity.runOnUiThread(() -> notifyRequestFailed(callback, requestId, 400));
            }
            return;
        }
        try (InputStream is = new BufferedInputStream(connection.getInputStream())) {
            while (true) {
                // Reads in 1000-byte chunks until read returns -1, collecting everything in
                // memory.
                int rn = is.read(data);
                if (rn <= 0) {
                    break;
                }
                baos.write(data, 0, rn);
            }
        } catch (Exception e) {
            // getInputStream throws for an error status, which keeps its code; a read that breaks off is a failure
            if (code < 400) {
                if (callback != null && callback.length() > 0) {
                    this.activity.runOnUiThread(() -> notifyRequestFailed(callback, requestId, e instanceof SocketTimeoutException ? 408 : 400));
                }
                return;
            }
        }
        try {
            if (callback != null && callback.length() > 0) {
                // An empty body, including an error status whose body stream threw, is sent as the
                // JS literal null.
                final String resLiteral = baos.size() > 0 ? "'" + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP) + "'" : "null";
                this.activity.runOnUiThread(() -> notifyRequestResult(callback, requestId, code, connection, resLiteral));
            }
            connection.disconnect();
        } catch (Exception e) {
            if (callback != null && callback.length() > 0) {
                this.activity.runOnUiThread(() -> notifyRequestFailed(callback, requestId, 400));
            }
        }
    }

    private void notifyRequestFailed(String callback, int requestId, int status) {
        // Example: callback "cb", id 5, status 408 gives cb(5,408,null,null);
        String cmd = callback + "(" + requestId + "," + status + ",null,null);";
        evaluateJs(cmd);
    }

    private void notifyRequestHeaders(String callback, int requestId, int code, String headerLiteral) {
        // When formatHeadersArg returned null, string concatenation writes the text "null", which
        // the page sees as the JS null literal.
        String cmd = callback + "(" + requestId + "," + code + "," + headerLiteral + ",null);";
        evaluateJs(cmd);
    }

    private void notifyRequestResult(String callback, int requestId, int code, HttpURLConnection connection, String resLiteral) {
        // The header block is built here, on the UI thread, from the same connection object.
        String cmd = callback + "(" + requestId + "," + code + "," + formatHeadersArg(connection) + "," + resLiteral + ");";
        evaluateJs(cmd);
    }

    /**
     * Flattens the response headers into "Key: value" lines, one per value, then base64-encodes
     * the whole block; any exception gives null. HttpURLConnection lists the status line under a
     * null key, so that line starts with "null: ".
     */
    private String encodeResponseHeaders(URLConnection connection) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                for (String val : header.getValue()) {
                    sb.append(header.getKey());
                    sb.append(": ");
                    sb.append(val);
                    sb.append("\n");
                }
            }
            return Base64.encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the base64 in single quotes for direct use as a JS argument; null passes through as
     * null.
     */
    private String formatHeadersArg(URLConnection connection) {
        String headerBase64 = encodeResponseHeaders(connection);
        if (headerBase64 != null) {
            return "'" + headerBase64 + "'";
        }
        return null;
    }

    @JavascriptInterface
    public String httpRequest(String method, String url, String body, String headers) {
        String res = "";
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception e) {
            return "400:";
        }
        int code;
        InputStream is;
        try {
            byte[] bodybytes = new byte[0];
            if (body != null && body.length() > 0) {
                bodybytes = body.getBytes("UTF-8");
            }
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            boolean bodyInput = false;
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bodybytes.length);
                bodyInput = true;
            }
            if (headers != null && headers.length() > 0) {
                for (String header : headers.split("\n")) {
                    String[] items = header.split(":", 2);
                    if (items.length > 1) {
                        connection.setRequestProperty(items[0], items[1]);
                    }
                }
            }
            if (bodyInput && bodybytes.length > 0) {
                OutputStream os = connection.getOutputStream();
                os.write(bodybytes);
                os.close();
            }
            code = connection.getResponseCode();
            // Only 200 and 206 count as success; every other status, redirects included, collapses
            // to "400:".
            if (code != 200 && code != 206) {
                connection.disconnect();
                return "400:";
            }
            is = new BufferedInputStream(connection.getInputStream());
        } catch (SocketTimeoutException e) {
            return "408:";
        } catch (Exception e) {
            return "400:";
        }
        try {
            // The \A delimiter makes the whole stream a single token; an empty body leaves res as
            // "".
            Scanner scanner = new Scanner(is).useDelimiter("\\A");
            if (scanner.hasNext()) {
                res = scanner.next();
            }
            // Scanner swallows read errors, so they are checked here; a timeout becomes "408:",
            // anything else "400:".
            if (scanner.ioException() != null) {
                return scanner.ioException() instanceof SocketTimeoutException ? "408:" : "400:";
            }
        } catch (Exception e) {
        }
        try {
            is.close();
            connection.disconnect();
            return code + ":" + res;
        } catch (SocketTimeoutException e) {
            return "408:";
        } catch (Exception e) {
            return "400:";
        }
    }

    /**
     * A non-empty mode is saved as the VPN server parameters before the service starts, so the
     * service reads the new value on connect. Returns false only when something throws.
     */
    private boolean connectVpn(Context ctx, String mode) {
        try {
            if (mode != null && mode.length() > 0) {
                VpnPrefs cfg = new VpnPrefs(ctx);
                cfg.setServerParams(mode);
            }
            Intent i = new Intent(ctx, TProxyService.class);
            i.setAction("xway.vpn.CONNECT");
            ctx.startService(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public int startVPNService(final String mode) {
        try {
            if (!XXPermissions.isGranted(this.activity, this.vpnPermissionName)) {
                XXPermissions.with(this.activity).permission(this.vpnPermissionName).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        WebAppInterfaceBase.this.connectVpn(WebAppInterfaceBase.this.activity, mode);
                    }
                });
                return 0;
            }
            return connectVpn(this.activity, mode) ? 1 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private void stopVpnService() {
        Intent i = new Intent(this.activity, TProxyService.class);
        // The service tells connect and disconnect apart by the intent action string.
        this.activity.startService(i.setAction("xway.vpn.DISCONNECT"));
    }

    @JavascriptInterface
    public int stopVPNService() {
        try {
            this.activity.runOnUiThread(() -> stopVpnService());
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public boolean IsPermissionGranted(String permName) {
        try {
            return XXPermissions.isGranted(this.activity, permName);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public int grantVPNServicePermission() {
        try {
            XXPermissions.with(this.activity).permission(this.vpnPermissionName).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                }
            });
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @JavascriptInterface
    public boolean IsVPNServicePermissionGranted() {
        try {
            return XXPermissions.isGranted(this.activity, this.vpnPermissionName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @JavascriptInterface
    public boolean IsVPNServiceRunning() {
        try {
            return TProxyService.IsServiceRunning();
        } catch (Exception e) {
            return false;
        }
    }

    private void saveAccountQrImage(String accountName, final Bitmap bitmapUse) {
        // The saved name is the account name followed by a fixed suffix and ".jpg".
        Bumper.saveImageToGallery(this.activity, accountName + "账号凭证.jpg", bitmapUse);
    }

    @JavascriptInterface
    public void SaveAccountQRCode(String accountInfo, final String accountName) {
        // A 250x250 QR code; may be null, in which case the card is saved without it.
        Bitmap bm = Bumper.createQRCode(this.activity, accountInfo, accountName, 250, 250);
        final Bitmap bitmapUse = Bitmap.createBitmap(500, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapUse);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        Rect rect = new Rect(0, 0, bitmapUse.getWidth(), bitmapUse.getHeight());
        canvas.drawRect(rect, paint);
        paint.setColor(0xFF7952B3);
        canvas.drawRect(new Rect(0, 0, bitmapUse.getWidth(), 50), paint);
        Paint paint2 = new Paint();
        paint2.setColor(Color.rgb(0, 255, 0));
        paint2.setTextSize(32.0f);
        paint2.setAntiAlias(true);
        paint2.setUnderlineText(false);
        paint2.setFakeBoldText(true);
        paint2.setTextAlign(Paint.Align.CENTER);
        // Text is centred on x=250 with baseline y=35, inside the 50 px band.
        Point point = new Point(bitmapUse.getWidth() / 2, 35);
        canvas.drawText(accountName + "账号凭证", point.x, point.y, paint2);
        paint2.setTextSize(24.0f);
        paint2.setColor(Color.rgb(0, 0, 255));
        paint2.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("亲爱的玩家，下面是您在《" + accountName + "》", 0.0f, 90.0f, paint2);
        canvas.drawText("中的账号信息，请妥善保管，当您因卸载游戏", 0.0f, 120.0f, paint2);
        canvas.drawText("或系统升级导致账户信息丢失时，可以使用下", 0.0f, 150.0f, paint2);
        canvas.drawText("面的激活码重新找回您的游戏账号：", 0.0f, 180.0f, paint2);
        canvas.drawText("账号激活码：", 0.0f, 220.0f, paint2);
        canvas.drawText("扫面下面二维码可以下载安装游戏：", 0.0f, 260.0f, paint2);
        paint2.setColor(Color.rgb(255, 0, 0));
        // Drawn in red at x=140 on the same baseline as the label at y=220, so it follows the
        // label text.
        canvas.drawText(Bumper.activeCode, 140.0f, 220.0f, paint2);
        if (bm != null) {
            // Centred horizontally: 500/2 - 125 = 125, so the 250 px code spans x 125..375 and y
            // 280..530.
            canvas.drawBitmap(bm, (bitmapUse.getWidth() / 2) - 125, 280.0f, null);
        }
        this.activity.runOnUiThread(() -> saveAccountQrImage(accountName, bitmapUse));
    }

    @JavascriptInterface
    public String getAppSignature() {
        return Bumper.getAppSignature(this.activity);
    }

    @JavascriptInterface
    public String getApkURLs() {
        return AppConfig.getApkURLs();
    }

    @JavascriptInterface
    public String getAppVersionString() {
        // The fixed number is appended after versionName, e.g. "2.1" gives "2.1.57"; if the
        // package lookup fails the result is "1.0.57".
        String vname = "1.0";
        try {
            PackageManager packageManager = this.activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(this.activity.getPackageName(), 0);
            vname = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return vname + "." + String.valueOf(57);
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Returns the same fixed number used as the suffix in getAppVersionString.
        return String.valueOf(57);
    }

    @JavascriptInterface
    public String getAppCode() {
        return AppConfig.getAppCode();
    }

    @JavascriptInterface
    public String getAppName() {
        // A null name becomes "", so callers such as ShareApp always get a string.
        String appName = AppConfig.getAppName();
        if (appName == null) {
            return "";
        }
        return appName;
    }

    @JavascriptInterface
    public int getKeyType() {
        return Bumper.keyType;
    }

    @JavascriptInterface
    public int getKeyFlags() {
        return Bumper.keyFlags;
    }

    @JavascriptInterface
    public int getKeyTimes() {
        return Bumper.keyTimes;
    }

    @JavascriptInterface
    public String getParentChannelId() {
        return Bumper.getParentChannelId(this.activity, false);
    }

    @JavascriptInterface
    public String getStartURLs() {
        return AppConfig.getStartURLs();
    }

    @JavascriptInterface
    public String getServiceChatURL() {
        return AppConfig.getServiceChatURLs();
    }

    @JavascriptInterface
    public void setUserSessionId(String uid) {
        Bumper.setUserSessionId(uid);
    }

    @JavascriptInterface
    public boolean clearUserSessionId() {
        return Bumper.clearUserSessionId();
    }

    @JavascriptInterface
    public int SetUpgradeCode(String code) {
        return Bumper.SetUpgradeCode(code);
    }

    @JavascriptInterface
    public boolean IsAppInstalled(String pkgName) {
        // Checks for a launch intent, so an installed package with no launcher activity reports
        // false; checkAppInstalled scans the package list instead.
        return this.activity.getPackageManager().getLaunchIntentForPackage(pkgName) != null;
    }

    @JavascriptInterface
    public int StartApp(String appName) {
        try {
            Intent intent = this.activity.getPackageManager().getLaunchIntentForPackage(appName);
            if (intent == null) {
                return -1;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.activity.startActivity(intent);
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int StartActivity(String pkgName, String className) {
        try {
            Intent intent = new Intent();
            intent.setClassName(pkgName, className);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.activity.startActivity(intent);
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public String GetProtocalHandlerPackages(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            List<ResolveInfo> infos = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos.size() == 0) {
                return null;
            }
            String res = "";
            for (ResolveInfo info : infos) {
                if (info.activityInfo == null) {
                    continue;
                }
                res = res + info.activityInfo.name + "\n";
                res = res + info.activityInfo.packageName + "\n";
            }
            return res;
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public void OpenURL(String url) {
        boolean succ = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.activity.startActivity(intent);
            succ = true;
        } catch (Exception e) {
        }
        if (!succ) {
            try {
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.activity.startActivity(intent2);
            } catch (Exception e2) {
            }
        }
    }

    @JavascriptInterface
    public int startWebviewLocalSocksProxy(String serverUrl, String bypassRules) {
        int listenPort;
        if (serverUrl == null || serverUrl.length() < 1) {
            return -1;
        }
        // A negative state means not started, so it is started with port 0 and the returned port
        // is used.
        if (Bumper.GetWebsocksState() < 0) {
            listenPort = Bumper.StartLocalWebsocks(0);
            if (listenPort <= 0) {
                return -2;
            }
            Bumper.SetWebsocksServerUrl(serverUrl);
            if (Bumper.GetWebsocksState() < 0) {
                return -3;
            }
        } else {
            listenPort = Bumper.GetWebsocksListenPort();
            if (listenPort <= 0) {
                return -4;
            }
            Bumper.SetWebsocksServerUrl(serverUrl);
        }
        String proxyUrl = "socks://127.0.0.1:" + listenPort;
        setWebviewProxy(proxyUrl, bypassRules);
        // Returns 1 even if setWebviewProxy reported an error.
        return 1;
    }

    @JavascriptInterface
    public int shareText(String text) {
        return Bumper.shareText(this.activity, text);
    }

    @JavascriptInterface
    public int shareTextQR(String text) {
        Bitmap bm = Bumper.createQRCode(this.activity, text, getAppName() + "安卓版", 350, 350);
        if (bm == null) {
            return -1;
        }
        return Bumper.shareImage(this.activity, bm);
    }

    @JavascriptInterface
    public void ShareApp() {
        String appName = getAppName();
        // Falls back to a fixed label when the app name is empty; the share result is ignored.
        if (appName == null || appName.length() < 1) {
            appName = "APK安装包";
        }
        Bumper.shareApp(this.activity, appName, result -> {
        });
    }

    @JavascriptInterface
    public String EncodeBase64Text(String text) {
        try {
            return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public String DecodeBase64Text(String text) {
        try {
            byte[] dbytes = Base64.decode(text, Base64.DEFAULT);
            return new String(dbytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private void openVpnAppList() {
        Intent intent = new Intent(this.activity, AppListActivity.class);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public int chooseVPNServiceFilterApps() {
        try {
            this.activity.runOnUiThread(() -> openVpnAppList());
            return 1;
        } catch (Exception e) {
        }
        return -1;
    }

    @JavascriptInterface
    public int setVPNServiceOption(int optType, String optValue) {
        try {
            VpnPrefs cfg = new VpnPrefs(this.activity);
            switch (optType) {
                case 1:
                    cfg.setRouteMode(Integer.parseInt(optValue));
                    break;
                case 2:
                    cfg.setServerParams(optValue);
                    break;
                case 3:
                    cfg.setFirstSwitch(optValue.compareToIgnoreCase("true") == 0);
                    break;
                case 4:
                    cfg.setSecondSwitch(optValue.compareToIgnoreCase("true") == 0);
                    break;
                case 5:
                    final String[] aplist = Bumper.split(optValue, ';');
                    cfg.setApps(new HashSet<>(Arrays.asList(aplist)));
                    break;
                default:
                    return -1;
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public String getVPNServiceFilterApps() {
        String appnames = "";
        try {
            VpnPrefs cfg = new VpnPrefs(this.activity);
            Set<String> set = cfg.getApps();
            if (set == null) {
                return "";
            }
            // Joined with ';'; the order follows set iteration and is not fixed.
            appnames = String.join(";", set);
            return appnames;
        } catch (Exception e) {
            return appnames;
        }
    }

    @JavascriptInterface
    public int getVPNRouteMode() {
        try {
            VpnPrefs cfg = new VpnPrefs(this.activity);
            return cfg.getRouteMode();
        } catch (Exception e) {
            // 1 is returned if the prefs cannot be read.
            return 1;
        }
    }

    @JavascriptInterface
    public int addVPNServiceApp(final String pkgname) {
        int res;
        try {
            VpnPrefs cfg = new VpnPrefs(this.activity);
            Set<String> set = cfg.getApps();
            if (set == null) {
                set = new HashSet<>();
            }
            if (!set.contains(pkgname)) {
                set.add(pkgname);
            }
            cfg.setApps(set);
            res = set.size();
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }

    @JavascriptInterface
    public int removeVPNServiceApp(final String pkgname) {
        int res;
        try {
            VpnPrefs cfg = new VpnPrefs(this.activity);
            Set<String> set = cfg.getApps();
            if (set == null) {
                res = 0;
            } else {
                set.remove(pkgname);
                cfg.setApps(set);
                res = 1;
            }
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }

    @JavascriptInterface
    public boolean checkAppInstalled(String appName) {
        if (appName != null && !appName.isEmpty()) {
            try {
                List<PackageInfo> packageInfos = this.activity.getPackageManager().getInstalledPackages(0);
                if (packageInfos != null && !packageInfos.isEmpty()) {
                    for (int i = 0; i < packageInfos.size(); i++) {
                        if (appName.equals(packageInfos.get(i).packageName)) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
        return false;
    }

    @JavascriptInterface
    public String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    @JavascriptInterface
    public String getDeviceBrand() {
        return Build.BRAND;
    }

    @JavascriptInterface
    public String getSystemModel() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String getAppList() {
        try {
            PackageManager pm = this.activity.getPackageManager();
            List<PackageInfo> infos = pm.getInstalledPackages(0);
            if (infos != null && !infos.isEmpty()) {
                String infoList = "";
                for (int i = 0; i < infos.size(); i++) {
                    String item = infos.get(i).packageName;
                    if (infoList.length() > 0) {
                        infoList = infoList + ";";
                    }
                    infoList = infoList + item;
                }
                return infoList;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String getAppInstalled() {
        try {
            PackageManager pm = this.activity.getPackageManager();
            List<PackageInfo> infos = pm.getInstalledPackages(0);
            if (infos == null || infos.isEmpty()) {
                return "";
            }
            String infoList = "";
            for (int i = 0; i < infos.size(); i++) {
                PackageInfo info = infos.get(i);
                String item = info.packageName;
                infoList = infoList + item + ",";
            }
            return infoList;
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public String getFileMD5(String path) {
        return Bumper.getFileMD5(new File(path));
    }

    @JavascriptInterface
    public long getFileLength(String path) {
        // File.length returns 0 for a missing file, so 0 alone does not prove the file exists.
        return new File(path).length();
    }

    @JavascriptInterface
    public String getFileName(String path) {
        return new File(path).getName();
    }

    @JavascriptInterface
    public String getDirName(String path) {
        // Returns the absolute path of the parent directory of the given path.
        return new File(path).getParentFile().getAbsolutePath();
    }

    @JavascriptInterface
    public boolean isCanRead(String path) {
        return new File(path).canRead();
    }

    @JavascriptInterface
    public boolean isCanWrite(String path) {
        return new File(path).canWrite();
    }

    @JavascriptInterface
    public boolean isCanExecute(String path) {
        return new File(path).canExecute();
    }

    @JavascriptInterface
    public boolean setExecutable(String path, boolean canExec) {
        return new File(path).setExecutable(canExec);
    }

    @JavascriptInterface
    public boolean isExists(String path) {
        return new File(path).exists();
    }

    @JavascriptInterface
    public boolean isdir(String path) {
        return new File(path).isDirectory();
    }

    @JavascriptInterface
    public boolean isFile(String path) {
        return new File(path).isFile();
    }

    @JavascriptInterface
    public boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }

    @JavascriptInterface
    public boolean deleteFile(String path) {
        // Only paths under the app's own directories may be deleted; File.delete also fails on a
        // non-empty directory.
        return isAppPath(path) && new File(path).delete();
    }

    @JavascriptInterface
    public boolean renameFile(String srcPath, String destPath) {
        // Both source and destination must be inside the app's directories.
        return isAppPath(srcPath) && isAppPath(destPath) && new File(srcPath).renameTo(new File(destPath));
    }

    // The file bridge reaches only the app's own folders that it hands to the page.
    private boolean isAppPath(String path) {
        try {
            // The canonical form resolves ".." and symlinks before the prefix test. The trailing
            // separator keeps ".../files2" from matching ".../files" and lets a directory root
            // itself match.
            String canonical = new File(path).getCanonicalPath() + File.separator;
            // External directories may be null when external storage is unavailable; those entries
            // are skipped.
            for (File dir : new File[]{this.activity.getFilesDir(), this.activity.getCacheDir(), this.activity.getExternalFilesDir(null), this.activity.getExternalCacheDir(), this.activity.getObbDir()}) {
                if (dir != null && canonical.startsWith(dir.getCanonicalPath() + File.separator))
                    return true;
            }
        } catch (Exception e) {
        }
        // Any failure, including a canonicalization error, counts as outside.
        return false;
    }

    @JavascriptInterface
    public String getFilesDir() {
        return this.activity.getFilesDir().getAbsolutePath();
    }

    @JavascriptInterface
    public String getExternalFilesDir() {
        return this.activity.getExternalFilesDir(null).getAbsolutePath();
    }

    @JavascriptInterface
    public String getObbDir() {
        return this.activity.getObbDir().getAbsolutePath();
    }

    @JavascriptInterface
    public String getExternalCacheDir() {
        return this.activity.getExternalCacheDir().getAbsolutePath();
    }

    @JavascriptInterface
    public String getCacheDir() {
        return this.activity.getCacheDir().getAbsolutePath();
    }

    @JavascriptInterface
    public void clearCacheDir() {
        Bumper.clearCacheDir(this.activity);
    }

    @JavascriptInterface
    public long getChunksCacheSize() {
        return Bumper.getChunksCacheSize(this.activity);
    }

    @JavascriptInterface
    public long purgeChunksCache(long size) {
        // size is passed through to Bumper unchanged, along with its return value.
        return Bumper.purgeChunksCache(this.activity, size);
    }

    @JavascriptInterface
    public void clearChunksCache() {
        Bumper.clearChunksCache(this.activity);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return Bumper.getDeviceId(this.activity);
    }

    @JavascriptInterface
    public void ClearAppCache() {
        Bumper.clearAppCache(this.activity);
    }

    @JavascriptInterface
    public void ClearIL2CppFiles() {
        Bumper.clearIL2CppFiles(this.activity);
    }

    @JavascriptInterface
    public String readFile(String path) {
        if (!isAppPath(path)) {
            return "";
        }
        try (FileInputStream stream = new FileInputStream(path)) {
            int len = stream.available();
            byte[] buffer = new byte[len];
            stream.read(buffer);
            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String readDir(String path) {
        if (!isAppPath(path)) {
            return "";
        }
        try {
            File f = new File(path);
            String[] arr = f.list();
            if (arr == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String val : arr) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(val);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public int writeFile(String path, String encodeData) {
        try {
            byte[] data = Base64.decode(encodeData, Base64.DEFAULT);
            if (data == null) {
                return -2;
            }
            if (!isAppPath(path)) {
                return -1;
            }
            try (FileOutputStream stream = new FileOutputStream(path)) {
                stream.write(data);
                stream.flush();
            }
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int getWebsocksState() {
        return Bumper.GetWebsocksState();
    }

    @JavascriptInterface
    public int startLocalWebsocks(int port) {
        // The requested port goes straight to Bumper; startWebviewLocalSocksProxy and
        // setWebviewLocalProxy pass 0.
        return Bumper.StartLocalWebsocks(port);
    }

    @JavascriptInterface
    public int getWebsocksListenPort() {
        return Bumper.GetWebsocksListenPort();
    }

    @JavascriptInterface
    public int setWebsocksServerUrl(String wsUrl) {
        return Bumper.SetWebsocksServerUrl(wsUrl);
    }

    @JavascriptInterface
    public int setWebviewLocalProxy(String bypassRules) {
        try {
            List<String> bypasses = null;
            if (bypassRules != null && bypassRules.length() > 0) {
                String[] arr = Bumper.split(bypassRules, ';');
                bypasses = Arrays.asList(arr);
            }
            int wsPort = Bumper.StartLocalWebsocks(0);
            if (wsPort > 0) {
                return PowerWebView.setWebviewProxy("socks://127.0.0.1:" + wsPort, bypasses);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    @JavascriptInterface
    public int setWebviewProxy(String proxyUrl, String bypassRules) {
        try {
            List<String> bypasses = null;
            if (bypassRules != null && bypassRules.length() > 0) {
                String[] arr = Bumper.split(bypassRules, ';');
                bypasses = Arrays.asList(arr);
            }
            return PowerWebView.setWebviewProxy(proxyUrl, bypasses);
        } catch (Exception e) {
            return -1;
        }
    }

    @JavascriptInterface
    public int clearWebviewProxy() {
        return PowerWebView.clearWebviewProxy();
    }

    @JavascriptInterface
    public String getWebviewProxyBypassRules() {
        String rules = "";
        try {
            List<String> bypasses = PowerWebView.getWebviewProxyBypassRules();
            if (bypasses == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (String rule : bypasses) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(rule);
            }
            rules = sb.toString();
        } catch (Exception e) {
        }
        return rules;
    }

    private void evaluateJs(String cmd) {
        // Must run on the UI thread; every caller here posts to it first. The script's return
        // value is discarded.
        this.webView.evaluateJavascript(cmd, value -> {
        });
    }

    @JavascriptInterface
    public void InstallAPK(final int taskid, final String name, final String url, final String hash, final String callback) {
        BackgroundExecutor.executor.execute(() -> installApkNow(taskid, name, url, hash, callback));
    }

    @JavascriptInterface
    public void installAPK(final String name, final String url, final String hash, final String callback) {
        BackgroundExecutor.executor.execute(() -> installApkNow(0, name, url, hash, callback));
    }

    // Progress goes to callback(taskid, state, ...): 0 started, 1 progress, -1 failed, 2 finished.
    private void installApkNow(final int taskid, final String name, final String url, final String hash, final String callback) {
        // Target is the temp cache directory plus the name plus ".apk".
        String app_path = Bumper.getTempCacheDir(this.activity);
        final String file = app_path + "/" + name + ".apk";
        if (callback != null && callback.length() > 0) {
            // The start notice goes out before the path check below, so a rejected name yields
            // state 0 followed by -1.
            final String cmd = callback + "(" + taskid + ",0,0,0,0);";
            this.activity.runOnUiThread(() -> evaluateJs(cmd));
        }
        FileDownloader.Events evt = new FileDownloader.Events() {
            @Override
            public void onFailed(int id, int errCode, String errmsg) {
                if (callback != null && callback.length() > 0) {
                    WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",-1,0,0,0);"));
                }
            }

            @Override
            public int onProgress(int id, long total, long downloaded, final long speed) {
                if (callback != null && callback.length() > 0) {
                    // Example: cb(4,1,1048576,524288,20480) reports total, downloaded and speed as
                    // given by the downloader.
                    WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",1," + total + "," + downloaded + "," + speed + ");"));
                }
                return 0;
            }

            @Override
            public void onSuccess(int id) {
                // The finished file is handed to the host to install. Its result code becomes the
                // third argument of state 2 and is also sent with the hash as "code,hash" to
                // remote command 1015 on the executor. Without a host, state 2 carries -1.
                Callbacks callbacks = WebAppInterfaceBase.this.callbacks;
                if (callbacks != null) {
                    callbacks.requireInstallAPK(file, code -> {
                        if (callback != null && callback.length() > 0) {
                            WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",2," + code + ",0,0);"));
                        }
                        BackgroundExecutor.executor.execute(() -> Bumper.RemoteCall(1015, code + "," + hash));
                    });
                } else if (callback != null && callback.length() > 0) {
                    WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",2,-1,0,0);"));
                }
            }
        };
        // A name containing "../" could point outside the cache; such targets are rejected here
        // and reported as failed.
        if (!isAppPath(file)) {
            evt.onFailed(taskid, -1, "");
            return;
        }
        FileDownloader.Download(url, file, taskid, false, evt);
    }

    @JavascriptInterface
    public int UpdateApp() {
        return Bumper.UpdateAPP();
    }

    @JavascriptInterface
    public void clearHistory() {
        // WebView methods have to be called on the UI thread, so the call is posted there.
        this.activity.runOnUiThread(() -> this.webView.clearHistory());
    }

    @JavascriptInterface
    public void setHookBackPress(boolean hook) {
        this.webView.setHookBackPress(hook);
    }

    @JavascriptInterface
    public void setOrient(int flags) {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.setOrient(flags);
        }
    }

    @JavascriptInterface
    public void setBackToClose(boolean enable) {
        this.webView.setIsBackToClose(enable);
    }

    @JavascriptInterface
    public void setCheckGoBack(boolean enable) {
        this.webView.setIsCheckGoBack(enable);
    }

    @JavascriptInterface
    public void setSwipeRefreshEnable(boolean enable) {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.setSwipeRefreshEnable(enable);
        }
    }

    @JavascriptInterface
    public void setWebViewDebugging(boolean enable) {
        // A static WebView setting, so it affects every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    @JavascriptInterface
    public void loadHtml(String html) {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            // Same as loadHtmlWithJS with no extra script.
            callbacks.loadWebViewContext(html, null);
        }
    }

    @JavascriptInterface
    public void loadHtmlWithJS(String html, String jsCode) {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.loadWebViewContext(html, jsCode);
        }
    }

    @JavascriptInterface
    public void showToast(String msg) {
        Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void ShowFullWebView(String body, int pageType) {
        Intent intent = new Intent(this.activity, FullWebViewActivity.class);
        // pageType travels under the "port" extra key.
        intent.putExtra("body", body);
        intent.putExtra("port", pageType);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void ShowFullWebView2(String body, int pageType, boolean closeBack, boolean checkBack) {
        Intent intent = new Intent(this.activity, FullWebViewActivity.class);
        intent.putExtra("body", body);
        intent.putExtra("port", pageType);
        intent.putExtra("backclose", closeBack);
        intent.putExtra("checkback", checkBack);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void ShowFullWebView3(String body, int pageType, boolean closeBack, boolean checkBack) {
        Intent intent = new Intent(this.activity, FullWebViewActivity.class);
        // NEW_TASK with CLEAR_TASK makes the new page the only activity in its task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("body", body);
        intent.putExtra("port", pageType);
        intent.putExtra("backclose", closeBack);
        intent.putExtra("checkback", checkBack);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void ShowFullWebViewWithJS(String body, int pageType, boolean closeBack, boolean checkBack, boolean twicePressBack, String jscode) {
        Intent intent = new Intent(this.activity, FullWebViewActivity.class);
        intent.putExtra("body", body);
        intent.putExtra("port", pageType);
        intent.putExtra("backclose", closeBack);
        intent.putExtra("checkback", checkBack);
        intent.putExtra("twicebackclose", twicePressBack);
        // twicebackclose and jscode are extras that only the WithJS variants set.
        intent.putExtra("jscode", jscode);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void ShowNewFullWebView(String body, int pageType, boolean closeBack, boolean checkBack) {
        Intent intent = new Intent(this.activity, FullWebViewActivity.class);
        // NEW_DOCUMENT with MULTIPLE_TASK opens a separate recents entry on every call instead of
        // reusing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("body", body);
        intent.putExtra("port", pageType);
        intent.putExtra("backclose", closeBack);
        intent.putExtra("checkback", checkBack);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void ShowNewFullWebViewWithJS(String body, int pageType, boolean closeBack, boolean checkBack, boolean twicePressBack, String jscode) {
        Intent intent = new Intent(this.activity, FullWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("body", body);
        intent.putExtra("port", pageType);
        intent.putExtra("backclose", closeBack);
        intent.putExtra("checkback", checkBack);
        intent.putExtra("twicebackclose", twicePressBack);
        intent.putExtra("jscode", jscode);
        this.activity.startActivity(intent);
    }

    @JavascriptInterface
    public void vibrate(long milliseconds) {
        Vibrator vb = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        vb.vibrate(milliseconds);
    }

    @JavascriptInterface
    public void vibratePattern(String pattern, int repeat) {
        // Comma-separated millisecond values that alternate off and on starting with off, e.g.
        // "0,200,100,200". Negative values are dropped, which shifts the alternation, and a
        // non-number throws out of the method. repeat is the Vibrator index to loop from, -1 for
        // none.
        String[] tms = pattern.split(",");
        ArrayList<Long> mas = new ArrayList<>();
        for (String tm : tms) {
            long ims = Long.parseLong(tm);
            if (ims >= 0) {
                mas.add(ims);
            }
        }
        long[] mlist = new long[mas.size()];
        for (int i = 0; i < mas.size(); i++) {
            mlist[i] = mas.get(i);
        }
        Vibrator vb = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        vb.vibrate(mlist, repeat);
    }

    @JavascriptInterface
    public void virateCancle() {
        Vibrator vb = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Stops any vibration, including a repeating pattern.
        vb.cancel();
    }

    @JavascriptInterface
    public void SetTitle(String title) {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.setTitle(title);
        }
    }

    @JavascriptInterface
    public void close() {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            // Left to the host, whereas finishHostActivity ends the activity directly.
            callbacks.close();
        }
    }

    @JavascriptInterface
    public void finishHostActivity() {
        Activity activity = this.activity;
        if (activity != null) {
            activity.finish();
        }
    }

    @JavascriptInterface
    public void loadPage(int pg) {
        Callbacks callbacks = this.callbacks;
        if (callbacks != null) {
            callbacks.loadPage(pg);
        }
    }

    @JavascriptInterface
    public int copyToClip(String text) {
        int res;
        try {
            ClipboardManager clip = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label comes from app resources; 1 on success, 0 if anything throws.
            ClipData clipData = ClipData.newPlainText(this.activity.getResources().getString(AppStrings.clipLabel), text);
            clip.setPrimaryClip(clipData);
            res = 1;
        } catch (Exception e) {
            res = 0;
        }
        return res;
    }

    @JavascriptInterface
    public String getTempFilePathInCache(String fileName) {
        String cache_path = Bumper.getTempCacheDir(this.activity);
        return cache_path + "/" + fileName;
    }

    // Progress goes to callback(taskid, state, ...): 0 started, 1 progress, -1 failed, 2 finished with file size.
    private void downloadToTempFileNow(final int taskid, final String fileName, final String url, final String callback) {
        final String file = getTempFilePathInCache(fileName);
        if (callback != null && callback.length() > 0) {
            final String cmd = callback + "(" + taskid + ",0,0,0,0);";
            this.activity.runOnUiThread(() -> evaluateJs(cmd));
        }
        FileDownloader.Events evt = new FileDownloader.Events() {
            @Override
            public void onFailed(int id, int errCode, String errmsg) {
                if (callback != null && callback.length() > 0) {
                    WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",-1,0,0,0);"));
                }
            }

            @Override
            public int onProgress(int id, long total, long downloaded, final long speed) {
                if (callback != null && callback.length() > 0) {
                    WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",1," + total + "," + downloaded + "," + speed + ");"));
                }
                return 0;
            }

            @Override
            public void onSuccess(int id) {
                if (callback != null && callback.length() > 0) {
                    // The reported size is read from disk after the download succeeds.
                    final long fsize = new File(file).length();
                    WebAppInterfaceBase.this.activity.runOnUiThread(() -> evaluateJs(callback + "(" + taskid + ",2," + fsize + ",0,0);"));
                }
            }
        };
        // Keeps targets built from page-supplied names inside the app's directories; the start
        // notice has already been sent by then.
        if (!isAppPath(file)) {
            evt.onFailed(taskid, -1, "");
            return;
        }
        FileDownloader.Download(url, file, taskid, false, evt);
    }

    @JavascriptInterface
    public void DownloadToTempFileAsync(final int taskid, final String fileName, final String url, final String callback) {
        BackgroundExecutor.executor.execute(() -> downloadToTempFileNow(taskid, fileName, url, callback));
    }

    @JavascriptInterface
    public String encodeToQR(String text, int width, int height) {
        try {
            Bitmap bit = Bumper.createQRCode(this.activity, text, getAppName() + "安卓版", width, height);
            if (bit == null) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            return "data:image/png;base64," + data;
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public String getAppIcon(String appid) {
        try {
            Bitmap bit = Bumper.getAppIcon(this.activity, appid);
            if (bit == null) {
                return "";
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            return "data:image/png;base64," + data;
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String getAppLabel(String appid) {
        try {
            String label = Bumper.getAppLabel(this.activity, appid);
            if (label == null) {
                return "";
            }
            return label;
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String getActiveCode() {
        // Never returns null, so the page can compare the value as a string.
        return Bumper.activeCode == null ? "" : Bumper.activeCode;
    }

    @JavascriptInterface
    public int setActiveCode(String activeCode) {
        return Bumper.SetActiveCode(activeCode);
    }

    @JavascriptInterface
    public boolean hapticFeedBack(int id) {
        View decor = this.activity.findViewById(android.R.id.content);
        if (decor != null && decor.isHapticFeedbackEnabled()) {
            return decor.performHapticFeedback(id, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        return false;
    }

    @JavascriptInterface
    public String getFileFastHash(String fullpath) {
        return Bumper.calcFastHash(fullpath);
    }

    @JavascriptInterface
    public int AddLocalBackendHost(String hostport) {
        return DistributedFileServer.AddLocalBackendHost(hostport);
    }

    @JavascriptInterface
    public int ClearLocalBackendHost() {
        return DistributedFileServer.ClearLocalBackendHost();
    }

    @JavascriptInterface
    public int RemoveLocalBackendHost(String hostport) {
        return DistributedFileServer.RemoveLocalBackendHost(hostport);
    }

    /**
     * Implemented by the host screen. The bridge calls these straight from the calling thread, a
     * bridge thread or the downloader's thread, with no UI-thread hop, so implementations that
     * touch views have to post to the UI thread themselves.
     */
    public interface Callbacks {
        void close();

        BetterActivityResult<Intent, ActivityResult> getActivityLauncher();

        void loadPage(int page);

        void loadWebViewContext(String content, String js);

        /**
         * The implementation reports the install outcome through callback.onResult; that code is
         * what installApkNow forwards to the page and to the remote call.
         */
        void requireInstallAPK(String filePath, InstallCallback callback);

        void setOrient(int orient);

        void setSwipeRefreshEnable(boolean enable);

        void setTitle(String title);
    }

    public interface InstallCallback {
        void onResult(int result);
    }

    /**
     * One waiting local HTTP request: params is the request JSON the page reads, result is its
     * answer, and the latch is released once the answer is stored.
     */
    private static class PendingRequest {
        public CountDownLatch latch;
        public String result;
        public String params;

        private PendingRequest() {
        }
    }
}
