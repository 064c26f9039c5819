/*
 * Application subclass that records itself as a static singleton and then runs setup that depends
 * on which process is starting. On Android P and later it turns on StrictMode non-SDK API
 * detection and gives each process its own WebView data directory. It installs the Shadow logger
 * factory, recovers the Shadow dynamic runtime in the ":plugin" process, and initialises
 * ShadowPluginHelper in the main process.
 */
package com.galsaren.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.WebView;

import com.tencent.shadow.core.common.LoggerFactory;
import com.tencent.shadow.dynamic.host.DynamicRuntime;
import com.galsaren.plugin.ShadowAndroidLoggerFactory;
import com.galsaren.plugin.ShadowPluginHelper;

public class ApplicationBase extends Application {

    private static ApplicationBase sApp;

    public static ApplicationBase getApp() {
        return sApp;
    }

    public static String AppCode = "webapp";
    public static String AppName = "webapp";
    public static String AppSchemeHost = "webapp";
    public static String AppLocalHomePackageName = null;
    public static String AppReinstallUrl = null;

    /**
     * Finds this process's name by matching its pid among the running processes. If no entry
     * matches, the name stays empty and only an empty Suffix would match.
     */
    private static boolean isProcess(Context context, String Suffix) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String ProcessName = "";
        for (ActivityManager.RunningAppProcessInfo appInfo : am.getRunningAppProcesses()) {
            if (appInfo.pid == android.os.Process.myPid()) {
                ProcessName = appInfo.processName;
                break;
            }
        }
        return ProcessName.endsWith(Suffix);
    }

    private static void setWebViewDataDirectorySuffix() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // WebView on P and later cannot share one data directory across processes, so each process
        // uses its own name as the suffix.
        WebView.setDataDirectorySuffix(Application.getProcessName());
    }

    private static void detectNonSdkApiUsageOnAndroidP() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        builder.detectNonSdkApiUsage();
        StrictMode.setVmPolicy(builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the setup steps so that getApp works even if one of them throws.
        sApp = this;
        try {
            detectNonSdkApiUsageOnAndroidP();
            setWebViewDataDirectorySuffix();
            LoggerFactory.setILoggerFactory(new ShadowAndroidLoggerFactory());
            if (isProcess(this, ":plugin")) {
                DynamicRuntime.recoveryRuntime(this);
            }

            // The main process name equals the package name, so this check matches the main
            // process and not ":plugin".
            if (isProcess(this, getPackageName())) {
                ShadowPluginHelper.getInstance().init(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
