package com.galsaren.base;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.galsaren.app.Bumper;
import com.galsaren.app.DistributeFileVersions;
import com.galsaren.app.DistributedFileServer;

import java.io.File;
import java.io.IOException;

/**
 * Owns the local HTTP server that serves the app's web content to every activity.
 */
public final class AppBootstrap {
    private static DistributedFileServer mFileServer = null;
    private static String mLocalBaseURL = null;

    /** Starts the local server on 127.0.0.1 with a free port; returns its URL base, or null. */
    public static synchronized String startLocalServer(Context context) {
        if (mFileServer != null)
            return mLocalBaseURL;
        try {
            // The application context keeps the server from holding on to an activity.
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // Port 0 lets the system pick a free port.
            DistributedFileServer server = new DistributedFileServer(app, "127.0.0.1", 0, 5000);
            server.setFileVersions(new DistributeFileVersions(app));
            server.StartCacheShrinkTimer(0);
            mFileServer = server;
            mLocalBaseURL = server.getLocalURLBase();
            return mLocalBaseURL;
        } catch (IOException e) {
            return null;
        }
    }

    public static void init(Context context) {
        // Folders are made only when a server is running.
        if (startLocalServer(context) != null)
            prepare(context);
    }

    /** Makes the cache folders that the local server uses. */
    public static void prepare(Context context) {
        if (mFileServer != null)
            new File(mFileServer.getDistributedFilesCacheDir()).mkdirs();
        new File(Bumper.getChunksCacheDir(context)).mkdirs();
        new File(Bumper.getTempCacheDir(context)).mkdirs();
    }

    public static void setHomePackage(String packageName) {
        if (mFileServer != null && packageName != null)
            mFileServer.tryPrecachePackage(packageName);
    }

    /** Shows the start-up progress on the cover page (its setProgress function). */
    public static void updateProgress(Activity activity, int value) {
        WebView webView = activity.findViewById(R.id.webview1);
        if (webView != null)
            webView.evaluateJavascript("if(window.setProgress)setProgress(" + value + ");", null);
    }

    public static String getLocalBaseURL() {
        return mLocalBaseURL;
    }

    public static DistributedFileServer getFileServer() {
        return mFileServer;
    }

    private AppBootstrap() {
    }
}
