package com.galsaren.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.galsaren.base.ApplicationBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import res.R;

/**
 * OUTLINE (partly written): the Java face of the native side, which talks to the vendor's backend.
 */
public final class Bumper {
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

    public static String activeCode = null;
    public static int keyType = 0;
    public static int keyFlags = 0;
    public static int keyTimes = 0;

    public static void Initialize(Activity activity, NativeCallbackInterface callbacks, ResultCallback done) { throw new UnsupportedOperationException(); }
    public static boolean isInitialized() { throw new UnsupportedOperationException(); }
    public static int RetryAtNetworkError() { throw new UnsupportedOperationException(); }
    public static void Reset() { throw new UnsupportedOperationException(); }
    public static int SetActiveCode(String code) { throw new UnsupportedOperationException(); }
    public static String TryRequest() { throw new UnsupportedOperationException(); }
    public static int UpdateAPP() { throw new UnsupportedOperationException(); }
    public static int SetUpgradeCode(String code) { throw new UnsupportedOperationException(); }
    public static void SetDataEncMethod(String method) { throw new UnsupportedOperationException(); }
    public static void setSession(String session) { throw new UnsupportedOperationException(); }
    public static void setUserSessionId(String uid) { throw new UnsupportedOperationException(); }
    public static boolean clearUserSessionId() { throw new UnsupportedOperationException(); }
    public static String MakeResult(int code, String message) {
        return code + "|" + (message == null ? "" : message);
    }
    public static String getParentChannelId(Context context, boolean refresh) { throw new UnsupportedOperationException(); }
    public static String RemoteCall(int cmd, String body) {
        String answer = backendCall("call/" + cmd, body);
        return answer == null ? "" : answer;
    }
    public static String localCall(int cmd, String body) { throw new UnsupportedOperationException(); }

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
    public static int SelectAvailableURL(String[] urls, int connectTimeout, int readTimeout) {
        for (int i = 0; i < urls.length; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new java.net.URL(urls[i]).openConnection();
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(readTimeout);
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
            md.update(Long.toString(length).getBytes(StandardCharsets.UTF_8));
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
    public static void clearCacheDir(Context context) { throw new UnsupportedOperationException(); }
    public static void clearAppCache(Context context) { throw new UnsupportedOperationException(); }
    public static void clearIL2CppFiles(Context context) { throw new UnsupportedOperationException(); }

    public static String getDeviceId(Context context) { throw new UnsupportedOperationException(); }
    public static String getAppSignature(Context context) { throw new UnsupportedOperationException(); }
    public static Bitmap getAppIcon(Context context, String packageName) { throw new UnsupportedOperationException(); }
    public static String getAppLabel(Context context, String packageName) { throw new UnsupportedOperationException(); }
    public static Bitmap createQRCode(Context context, String text, String label, int width, int height) { throw new UnsupportedOperationException(); }
    public static boolean saveImageToGallery(Context context, String fileName, Bitmap bitmap) { throw new UnsupportedOperationException(); }
    public static int shareText(Context context, String text) { throw new UnsupportedOperationException(); }
    public static int shareImage(Context context, Bitmap bitmap) { throw new UnsupportedOperationException(); }
    public static void shareApp(Activity activity, String appName, ResultCallback done) { throw new UnsupportedOperationException(); }
    public static void InstallPackage(Activity activity, String apkPath, ResultCallback done) { throw new UnsupportedOperationException(); }
    public static void requestInstallApk(Activity activity, String apkPath, ResultCallback done) { throw new UnsupportedOperationException(); }
    public static void onInstallActivityResult(Activity activity, int resultCode) { throw new UnsupportedOperationException(); }

    public static int GetWebsocksState() { throw new UnsupportedOperationException(); }
    public static int StartLocalWebsocks(int port) { throw new UnsupportedOperationException(); }
    public static int GetWebsocksListenPort() { throw new UnsupportedOperationException(); }
    public static int SetWebsocksServerUrl(String url) { throw new UnsupportedOperationException(); }

    private static File[] listChunks(Context context) {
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
        return ok[0] ? new String(answer.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    private Bumper() {
    }
}
