/*
 * Static bridge from the app to a licence backend and a native tunnel. Licence operations are
 * POSTed by backendCall, which runs BackgroundExecutor on the calling thread. Their form body
 * comes from stateBody, and each answer is a set of newline-separated lines whose first line is an
 * integer code. Persistent state lives in a Properties file guarded by the sState monitor and
 * loaded lazily by loadState; this covers the active code, the key fields, the session, uid,
 * device id and channel. The public key fields mirror that file. Initialize stores the callbacks
 * that later answers feed. The class also handles file hashing, cache cleanup, sharing, QR codes,
 * APK installation and the Websocks calls.
 */
package com.galsaren.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.galsaren.base.ApplicationBase;
import com.galsaren.base.MainActivityBase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import com.galsaren.R;
import standin.Websocks;

/**
 * The Java face of the native side, which talks to the vendor's backend: licence requests go to
 * <backend_url>licence/<op> and calls to <backend_url>call/<cmd>; the websocks tunnel and localCall go to the
 * native engine (here its stand-in, standin.Websocks).
 */
public final class Bumper {
    /**
     * Of these methods, Bumper itself calls setInitResult and requestUpdateAPK.
     */
    public interface NativeCallbackInterface {
        void PopupWebView(String type);

        String requestUpdateAPK(String[] params);

        String setInitResult(String[] settings);

        void OnUnityStartup();

        String getLocalBaseURL();

        String OnPreStartGame(String[] params);

        boolean shouldInitInGameCall();
    }

    public interface ResultCallback {
        void onResult(int result);
    }

    /**
     * These fields mirror the "code", "keyType", "keyFlags" and "keyTimes" properties. loadState
     * overwrites them from the file and saveState writes them back, so a direct change is only
     * persisted at the next saveState.
     */
    public static String activeCode = null;
    public static int keyType = 0;
    public static int keyFlags = 0;
    public static int keyTimes = 0;

    /** The code for "the backend can't be reached" (MainActivityBase shows a network error). */
    private static final int NETWORK_ERROR = -1;
    /** The request code of the install-permission screen (WebViewActivityBase routes it back). */
    public static final int INSTALL_REQUEST_CODE = 3001;

    /**
     * sState is also the lock for all state access. sStateLoaded makes loadState read the file
     * only once, until it is set back to false.
     */
    private static final Properties sState = new Properties();
    private static boolean sStateLoaded = false;
    private static NativeCallbackInterface sCallbacks = null;
    /**
     * The flag is volatile because RetryAtNetworkError writes it on the executor thread while
     * isInitialized may read it on any thread.
     */
    private static volatile boolean sInitialized = false;
    private static String sDataEncMethod = null;
    /**
     * These two fields are set while the unknown-sources settings screen is open, and
     * onInstallActivityResult takes and clears them.
     */
    private static String sPendingInstallPath = null;
    private static ResultCallback sPendingInstallDone = null;

    /** Reads the state file and asks the backend for the init settings in the background; done gets the code. */
    public static void Initialize(Activity activity, NativeCallbackInterface callbacks, ResultCallback done) {
        sCallbacks = callbacks;
        // The work runs on the pool because licenceCall blocks on the network. As a result, done
        // is called on a background thread, not the UI thread.
        BackgroundExecutor.executor.execute(() -> {
            synchronized (sState) {
                // Clearing the loaded flag makes each Initialize read the state file afresh.
                sStateLoaded = false;
                loadState();
            }
            int code = RetryAtNetworkError();
            if (done != null)
                done.onResult(code);
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /** Asks the backend for the init settings again; they go to the callbacks' setInitResult. */
    public static int RetryAtNetworkError() {
        // licenceCall blocks until the request ends, so this must not run on the main thread.
        String[] answer = licenceCall("init", null);
        int code = answerCode(answer);
        // The answer is forwarded without its code line, so "0\na\nb" gives {"a","b"}. This
        // happens even when the code is negative. Nothing is forwarded when the backend cannot be
        // reached.
        if (answer != null && sCallbacks != null)
            sCallbacks.setInitResult(Arrays.copyOfRange(answer, 1, answer.length));
        // Any non-negative code counts as initialized. NETWORK_ERROR (-1) and all other negative
        // codes do not.
        sInitialized = code >= 0;
        return code;
    }

    public static void Reset() {
        synchronized (sState) {
            // Loading first means the wipe keeps unrelated properties such as device, uid and
            // channel. saveState then writes the file with "code" removed and the key fields set
            // to 0.
            loadState();
            activeCode = null;
            keyType = 0;
            keyFlags = 0;
            keyTimes = 0;
            sState.remove("session");
            sInitialized = false;
            saveState();
        }
    }

    /** The backend's answer: the code, then the key's "type,flags,times". */
    public static int SetActiveCode(String code) {
        String[] answer = licenceCall("activate", code);
        int ret = answerCode(answer);
        if (ret >= 0) {
            synchronized (sState) {
                activeCode = code;
                // For example, the answer {"0","2,1,5"} gives keyType 2, keyFlags 1 and keyTimes
                // 5, while missing or non-numeric fields become 0. With no second line, the
                // previous key fields stay.
                if (answer.length > 1) {
                    String[] key = split(answer[1], ',');
                    keyType = parseInt(key[0], 0);
                    keyFlags = key.length > 1 ? parseInt(key[1], 0) : 0;
                    keyTimes = key.length > 2 ? parseInt(key[2], 0) : 0;
                }
                saveState();
            }
        }
        return ret;
    }

    /** "error:<code>", or "success:<active code>" as the backend hands one out. */
    public static String TryRequest() {
        String[] answer = licenceCall("try", null);
        int code = answerCode(answer);
        if (code < 0)
            return "error:" + code;
        // Lines after the second are ignored, and a missing second line gives "success:".
        return "success:" + (answer.length > 1 ? answer[1] : "");
    }

    /** The backend's answer: the code, then an update offer "...|...|url|size|hash1|hash2" for requestUpdateAPK. */
    public static int UpdateAPP() {
        String[] answer = licenceCall("update", null);
        int code = answerCode(answer);
        // When there is no offer or no callbacks are registered, the backend's code is returned as
        // it is.
        if (code < 0 || answer.length < 2 || answer[1].isEmpty() || sCallbacks == null)
            return code;
        String result = sCallbacks.requestUpdateAPK(split(answer[1], '|'));
        // The first "|" field of requestUpdateAPK's result is the code, so "0|ok" gives 0. A null
        // result or a non-numeric field gives -1.
        return result == null ? NETWORK_ERROR : parseInt(split(result, '|')[0], NETWORK_ERROR);
    }

    public static int SetUpgradeCode(String code) {
        return answerCode(licenceCall("upgrade", code));
    }

    public static void SetDataEncMethod(String method) {
        sDataEncMethod = method;
    }

    public static void setSession(String session) {
        putState("session", session);
    }

    public static void setUserSessionId(String uid) {
        putState("uid", uid);
    }

    public static boolean clearUserSessionId() {
        // putState removes "uid" and rewrites the file; the result is true when the write
        // succeeded.
        return putState("uid", null);
    }

    public static String MakeResult(int code, String message) {
        // For example, MakeResult(3, null) gives "3|".
        return code + "|" + (message == null ? "" : message);
    }

    /** The channel the state file names ("" when none); refresh reads the file again. */
    public static String getParentChannelId(Context context, boolean refresh) {
        synchronized (sState) {
            // refresh clears the loaded flag, so loadState rereads the file instead of using what
            // it already holds.
            if (refresh)
                sStateLoaded = false;
            loadState();
            return sState.getProperty("channel", "");
        }
    }

    public static String RemoteCall(int cmd, String body) {
        String answer = backendCall("call/" + cmd, body);
        // When the backend cannot be reached or the request fails, the caller gets "" rather than
        // null.
        return answer == null ? "" : answer;
    }

    public static String localCall(int cmd, String body) {
        return Websocks.localCall(cmd, body);
    }

    /**
     * Splits on a literal character rather than a regex and keeps empty fields. For example,
     * split("a||b", '|') gives {"a","","b"}, and "" gives {""}, so the result always has at least
     * one element.
     */
    public static String[] split(String text, char separator) {
        List<String> fields = new ArrayList<>();
        int start = 0;
        int at;
        while ((at = text.indexOf(separator, start)) >= 0) {
            fields.add(text.substring(start, at));
            start = at + 1;
        }
        fields.add(text.substring(start));
        return fields.toArray(new String[0]);
    }

    public static String ResolveURL(Uri base, String name, boolean keepQuery, boolean keepFragment) {
        String path = base.getEncodedPath();
        int slash = path == null ? -1 : path.lastIndexOf('/');
        Uri.Builder builder = base.buildUpon().encodedPath((slash >= 0 ? path.substring(0, slash + 1) : "/") + name);
        if (!keepQuery)
            builder.clearQuery();
        if (!keepFragment)
            builder.fragment(null);
        return builder.build().toString();
    }

    public static String ReplaceFileName(String url, String name) {
        return ResolveURL(Uri.parse(url), name, false, false);
    }

    /**
     * Tries the URLs in order and returns the index of the first one that answers below 400 within
     * the timeouts, or -1 if none does. Each attempt blocks the calling thread.
     */
    public static int SelectAvailableURL(String[] urls, int connectTimeout, int readTimeout) {
        for (int i = 0; i < urls.length; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new java.net.URL(urls[i]).openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
                // getResponseCode connects and sends the default GET.
                if (conn.getResponseCode() < 400)
                    return i;
            } catch (IOException | RuntimeException ignored) {
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }
        return -1;
    }

    public static String GetDownloadDir(Context context) {
        File base = context.getExternalFilesDir(null);
        // The external files dir is used when one is available, otherwise the internal files dir.
        // mkdirs also succeeds quietly when the dir already exists.
        File dir = new File(base != null ? base : context.getFilesDir(), "download");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getTempCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getChunksCacheDir(Context context) {
        // Unlike the temp dir, this path is not created here; listChunks copes with it being
        // missing.
        return new File(context.getCacheDir(), "chunks").getAbsolutePath();
    }

    public static String getLocalDataPath(Context context) {
        return new File(context.getFilesDir(), "bumper.dat").getAbsolutePath();
    }

    public static String getFileMD5(File file) {
        return getFileHash(file.getAbsolutePath());
    }

    public static String getFileHash(String path) {
        return digestFile("MD5", path);
    }

    public static String getStrongHash(String path) {
        return digestFile("SHA-256", path);
    }

    public static String calcFastHash(String path) {
        // the length, the first 64 KiB and the last 64 KiB
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            long length = file.length();
            // Mixing in the length string makes files of different sizes differ even when their
            // sampled ends match.
            md.update(Long.toString(length).getBytes(StandardCharsets.UTF_8));
            // A file smaller than 64 KiB is read twice in full, and an empty file adds no bytes.
            // For example, a 100 KiB file hashes its length string, bytes 0 to 64 KiB, and then
            // bytes 36 KiB to 100 KiB.
            byte[] buf = new byte[(int) Math.min(length, 64 * 1024)];
            file.readFully(buf);
            md.update(buf);
            file.seek(length - buf.length);
            file.readFully(buf);
            md.update(buf);
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getPackHostHash(File packFile) {
        return getFileHash(packFile.getAbsolutePath());
    }

    public static long getChunksCacheSize(Context context) {
        long size = 0;
        for (File f : listChunks(context))
            size += f.length();
        return size;
    }

    public static long purgeChunksCache(Context context, long maxSize) {
        // the oldest chunks go first
        File[] chunks = listChunks(context);
        // Chunks are deleted oldest first until the total is at most maxSize. For example, with
        // chunks of 3, 5 and 4 MB and a limit of 8 MB, the 3 MB and 5 MB chunks go and 4 MB is
        // returned. A failed delete is not subtracted, so the loop moves on to the next chunk.
        Arrays.sort(chunks, Comparator.comparingLong(File::lastModified));
        long size = 0;
        for (File f : chunks)
            size += f.length();
        for (File f : chunks) {
            if (size <= maxSize)
                break;
            long length = f.length();
            if (f.delete())
                size -= length;
        }
        return size;
    }

    public static void clearChunksCache(Context context) {
        for (File f : listChunks(context))
            f.delete();
    }

    /** Empties the cache dir; the chunks and temp dirs stay. */
    public static void clearCacheDir(Context context) {
        // deleteContents also removes the chunks and temp dirs, so they are created again here.
        deleteContents(context.getCacheDir());
        new File(getChunksCacheDir(context)).mkdirs();
        getTempCacheDir(context);
    }

    /** The cache dir, the external cache dir and the code cache. */
    public static void clearAppCache(Context context) {
        clearCacheDir(context);
        deleteContents(context.getExternalCacheDir());
        deleteContents(context.getCodeCacheDir());
    }

    /** The files Unity's IL2CPP runtime extracts (files/il2cpp, external files/il2cpp). */
    public static void clearIL2CppFiles(Context context) {
        deleteTree(new File(context.getFilesDir(), "il2cpp"));
        File external = context.getExternalFilesDir(null);
        if (external != null)
            deleteTree(new File(external, "il2cpp"));
    }

    /** ANDROID_ID; without one, an id made once and kept in the state file. */
    public static String getDeviceId(Context context) {
        // A null or empty ANDROID_ID falls back to the stored id.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0)
            return id;
        synchronized (sState) {
            loadState();
            id = sState.getProperty("device");
            if (id == null) {
                // The stored id is 32 hex characters from a random UUID. It is saved once, so
                // later calls return the same value as long as the state file survives.
                id = UUID.randomUUID().toString().replace("-", "");
                sState.setProperty("device", id);
                saveState();
            }
            return id;
        }
    }

    /** Lowercase hex MD5 of the app's first signing certificate, or "". */
    public static String getAppSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // API 28 added SigningInfo; earlier versions read the older signatures field.
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = info == null ? null : info.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0)
                return "";
            return toHex(MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static Bitmap getAppIcon(Context context, String packageName) {
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            // Drawables with no intrinsic size report -1, so both sides are clamped to 1 to keep
            // createBitmap from throwing.
            int width = Math.max(icon.getIntrinsicWidth(), 1);
            int height = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, width, height);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A black-on-white QR code of text, with label written small in its bottom margin. */
    public static Bitmap createQRCode(Context context, String text, String label, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            int[] code = matrix.getEnclosingRectangle();
            // getEnclosingRectangle gives the left, top, width and height of the dark modules, and
            // margin is the white band below them. For example, with h 300, top 30 and height 240,
            // the margin is 30, the text size 18 and the baseline y 291.
            int margin = code == null ? 0 : h - code[1] - code[3];
            // The label is drawn only when the bottom band is at least 8 pixels tall.
            if (label != null && label.length() > 0 && margin >= 8) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(margin * 0.6f);
                new Canvas(bitmap).drawText(label, w / 2.0f, h - margin * 0.3f, paint);
            }
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A JPEG in the shared Pictures collection. */
    public static boolean saveImageToGallery(Context context, String fileName, Bitmap bitmap) {
        ContentResolver resolver = context.getContentResolver();
        // Before API 29, the older insertImage call is used. From 29 on, the row is placed under
        // Pictures through RELATIVE_PATH.
        if (Build.VERSION.SDK_INT < 29)
            return MediaStore.Images.Media.insertImage(resolver, bitmap, fileName, null) != null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            return false;
        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os))
                return true;
        } catch (IOException ignored) {
        }
        // When the JPEG could not be written, the inserted row is removed so no empty gallery
        // entry stays behind.
        resolver.delete(uri, null, null);
        return false;
    }

    /** 1 when the share sheet was opened, -1 when not. */
    public static int shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return startShare(context, intent) ? 1 : -1;
    }

    /** Shares the image as a PNG from the temp cache dir; 1, or -1. */
    public static int shareImage(Context context, Bitmap bitmap) {
        // The file name is fixed, so each share overwrites the previous image.
        File file = new File(getTempCacheDir(context), "share.png");
        try (OutputStream os = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os))
                return -1;
        } catch (IOException e) {
            return -1;
        }
        return shareFile(context, file, "image/png") ? 1 : -1;
    }

    /** Shares the installed APK, copied to the temp cache dir as <appName>.apk; done gets 1, or -1. */
    public static void shareApp(Activity activity, String appName, ResultCallback done) {
        BackgroundExecutor.executor.execute(() -> {
            // The copy runs on the pool. done runs on that background thread when the copy fails,
            // and on the UI thread once the share is tried.
            File apk = new File(getTempCacheDir(activity), appName + ".apk");
            try {
                copyFile(new File(activity.getApplicationInfo().sourceDir), apk);
            } catch (IOException e) {
                done.onResult(-1);
                return;
            }
            activity.runOnUiThread(() -> done.onResult(shareFile(activity, apk, "application/vnd.android.package-archive") ? 1 : -1));
        });
    }

    /** Opens the installer on the calling thread, then calls back: done gets 0, or -1 when it could not be opened. */
    public static void InstallPackage(Activity activity, String apkPath, ResultCallback done) {
        boolean opened;
        try {
            // A RuntimeException from InstallAPK is treated the same as the installer not opening.
            opened = MainActivityBase.InstallAPK(activity, apkPath);
        } catch (RuntimeException e) {
            opened = false;
        }
        done.onResult(opened ? 0 : -1);
    }

    /** Installs, first asking for the right to install packages where it is missing (answer: onInstallActivityResult). */
    public static void requestInstallApk(Activity activity, String apkPath, ResultCallback done) {
        activity.runOnUiThread(() -> {
            // From API 26, installing needs the per-app install permission. Without it, the
            // settings screen opens and its result comes back through onInstallActivityResult.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                sPendingInstallPath = apkPath;
                sPendingInstallDone = done;
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), INSTALL_REQUEST_CODE);
                return;
            }
            InstallPackage(activity, apkPath, done);
        });
    }

    /** The answer to requestInstallApk's request (code 3001). */
    public static void onInstallActivityResult(Activity activity, int resultCode) {
        String apkPath = sPendingInstallPath;
        ResultCallback done = sPendingInstallDone;
        sPendingInstallPath = null;
        sPendingInstallDone = null;
        // A result that arrives with no install pending is ignored.
        if (apkPath == null)
            return;
        // Whether the permission was granted is read again from the package manager; resultCode
        // plays no part.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls())
            done.onResult(-1);
        else
            InstallPackage(activity, apkPath, done);
    }

    public static int GetWebsocksState() {
        return Websocks.getState();
    }

    public static int StartLocalWebsocks(int port) {
        return Websocks.start(port);
    }

    public static int GetWebsocksListenPort() {
        return Websocks.getListenPort();
    }

    public static int SetWebsocksServerUrl(String url) {
        return Websocks.setServerUrl(url);
    }

    /** POSTs a licence operation to the backend: its answer's lines (the first the code), or null when it can't be reached. */
    private static String[] licenceCall(String op, String arg) {
        // Blocks the caller for up to 30 seconds to connect and 60 seconds per read.
        String answer = backendCall("licence/" + op, stateBody(arg));
        return answer == null ? null : split(answer, '\n');
    }

    private static int answerCode(String[] answer) {
        // The first line is trimmed and parsed. Unreadable text gives -1, the same code as an
        // unreachable backend.
        return answer == null ? NETWORK_ERROR : parseInt(answer[0].trim(), NETWORK_ERROR);
    }

    // What the backend learns of this install with each licence request.
    private static String stateBody(String arg) {
        Context context = ApplicationBase.getApp();
        synchronized (sState) {
            loadState();
            // Builds a URL-encoded form body such as device=...&package=...&code=.... getDeviceId
            // may itself write the state file when there is no ANDROID_ID.
            return new Uri.Builder()
                    .appendQueryParameter("device", getDeviceId(context))
                    .appendQueryParameter("package", context.getPackageName())
                    .appendQueryParameter("code", activeCode == null ? "" : activeCode)
                    .appendQueryParameter("session", sState.getProperty("session", ""))
                    .appendQueryParameter("uid", sState.getProperty("uid", ""))
                    .appendQueryParameter("enc", sDataEncMethod == null ? "" : sDataEncMethod)
                    .appendQueryParameter("arg", arg == null ? "" : arg)
                    .build().getEncodedQuery();
        }
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // The state file (getLocalDataPath): properties code, keyType, keyFlags, keyTimes, session, uid, device, channel.
    private static void loadState() {
        synchronized (sState) {
            // After the first load, later calls return at once until Initialize or
            // getParentChannelId(refresh) clears the flag.
            if (sStateLoaded)
                return;
            sStateLoaded = true;
            sState.clear();
            try (InputStream is = new FileInputStream(getLocalDataPath(ApplicationBase.getApp()))) {
                sState.load(is);
            } catch (IOException ignored) {
            }
            activeCode = sState.getProperty("code");
            keyType = parseInt(sState.getProperty("keyType", "0"), 0);
            keyFlags = parseInt(sState.getProperty("keyFlags", "0"), 0);
            keyTimes = parseInt(sState.getProperty("keyTimes", "0"), 0);
        }
    }

    private static boolean saveState() {
        synchronized (sState) {
            // The static fields are copied in before each write, so every putState also persists
            // them.
            if (activeCode == null)
                sState.remove("code");
            else
                sState.setProperty("code", activeCode);
            sState.setProperty("keyType", String.valueOf(keyType));
            sState.setProperty("keyFlags", String.valueOf(keyFlags));
            sState.setProperty("keyTimes", String.valueOf(keyTimes));
            try (OutputStream os = new FileOutputStream(getLocalDataPath(ApplicationBase.getApp()))) {
                // The whole property set is rewritten each time, and store adds a timestamp
                // comment line.
                sState.store(os, null);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static boolean putState(String key, String value) {
        synchronized (sState) {
            loadState();
            if (value == null)
                sState.remove(key);
            else
                sState.setProperty(key, value);
            return saveState();
        }
    }

    private static boolean startShare(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, null);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static boolean shareFile(Context context, File file, String type) {
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's directory.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return startShare(context, intent);
    }

    private static void copyFile(File from, File to) throws IOException {
        try (InputStream is = new FileInputStream(from); OutputStream os = new FileOutputStream(to)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0)
                os.write(buf, 0, n);
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files)
                deleteTree(f);
        }
    }

    private static void deleteTree(File file) {
        // Directories are emptied before they are deleted. For a plain file, listFiles returns
        // null, so only the delete runs.
        deleteContents(file);
        file.delete();
    }

    private static File[] listChunks(Context context) {
        // Only regular files are listed, and a missing dir gives an empty array.
        File[] files = new File(getChunksCacheDir(context)).listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private static String digestFile(String algorithm, String path) {
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = is.read(buf)) > 0)
                md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** POSTs body to the backend's path; the answer's text, or null when it can't be had. */
    private static String backendCall(String path, String body) {
        String base = ApplicationBase.getApp().getString(R.string.backend_url);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // A one-element array lets the handler set the flag. Because start(false) runs on this
        // thread, the flag is final once start returns.
        boolean[] ok = {false};
        BackgroundExecutor request = new BackgroundExecutor("POST", base + path,
                (body == null ? "" : body).getBytes(StandardCharsets.UTF_8), new BackgroundExecutor.ResponseHandler() {
            @Override
            public void onError(HttpURLConnection conn, int code, String msg) {
            }

            @Override
            public void onConnected(HttpURLConnection conn) {
            }

            @Override
            public boolean onResponse(HttpURLConnection conn, int code) {
                return true;
            }

            @Override
            public boolean onData(HttpURLConnection conn, long total, byte[] content, int length) {
                answer.write(content, 0, length);
                return true;
            }

            @Override
            public void onFinish(HttpURLConnection conn, int code, String msg) {
                ok[0] = true;
            }
        });
        request.setConnectTimeout(30000);
        request.setReadTimeout(60000);
        request.start(false);
        // Only onFinish sets ok, so HTTP errors, timeouts and failures all give null. The answer
        // is decoded as UTF-8.
        return ok[0] ? new String(answer.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    private Bumper() {
    }
}
