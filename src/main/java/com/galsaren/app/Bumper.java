package com.galsaren.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

/**
 * OUTLINE: the Java face of the native side (to be written).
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
    public static String MakeResult(int code, String message) { throw new UnsupportedOperationException(); }
    public static String getParentChannelId(Context context, boolean refresh) { throw new UnsupportedOperationException(); }
    public static String RemoteCall(int cmd, String body) { throw new UnsupportedOperationException(); }
    public static String localCall(int cmd, String body) { throw new UnsupportedOperationException(); }

    public static String[] split(String text, char separator) { throw new UnsupportedOperationException(); }
    public static String ResolveURL(Uri base, String name, boolean keepQuery, boolean keepFragment) { throw new UnsupportedOperationException(); }
    public static String ReplaceFileName(String url, String name) { throw new UnsupportedOperationException(); }
    public static int SelectAvailableURL(String[] urls, int connectTimeout, int readTimeout) { throw new UnsupportedOperationException(); }

    public static String GetDownloadDir(Context context) { throw new UnsupportedOperationException(); }
    public static String getTempCacheDir(Context context) { throw new UnsupportedOperationException(); }
    public static String getChunksCacheDir(Context context) { throw new UnsupportedOperationException(); }
    public static String getLocalDataPath(Context context) { throw new UnsupportedOperationException(); }
    public static String getFileMD5(File file) { throw new UnsupportedOperationException(); }
    public static String getFileHash(String path) { throw new UnsupportedOperationException(); }
    public static String getStrongHash(String path) { throw new UnsupportedOperationException(); }
    public static String calcFastHash(String path) { throw new UnsupportedOperationException(); }
    public static String getPackHostHash(File packFile) { throw new UnsupportedOperationException(); }
    public static long getChunksCacheSize(Context context) { throw new UnsupportedOperationException(); }
    public static long purgeChunksCache(Context context, long maxSize) { throw new UnsupportedOperationException(); }
    public static void clearChunksCache(Context context) { throw new UnsupportedOperationException(); }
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

    private Bumper() {
    }
}
