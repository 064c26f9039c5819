/*
 * Checks three startup paths. The first is ApplicationBase.onCreate, whose plugin-folder setup
 * depends on the current process name. The second is MainActivityBase.ProcessInitResult, which
 * applies an init string to AppConfig and to the cover web view. The third is AppBootstrap's local
 * HTTP server.
 */
package com.galsaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Process;
import android.util.Base64;
import android.webkit.WebView;

import com.galsaren.app.AppConfig;
import com.tencent.shadow.core.common.LoggerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.galsaren.R;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void onCreateSetsLoggerAndPluginFolderInTheMainProcess() {
        ApplicationBase app = ApplicationBase.getApp();
        File plugins = new File(app.getFilesDir(), "plugins");
        // Robolectric lists one running process, named after the package, with this pid.
        assertTrue(plugins.isDirectory());

        // After this reset, a log line that shows up in Logcat tagged with the class name proves
        // onCreate installed a logger again. That holds even in the ":plugin" process, where the
        // plugin folder is not recreated.
        LoggerFactory.setILoggerFactory(null);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        ActivityManager.RunningAppProcessInfo proc =
                new ActivityManager.RunningAppProcessInfo("com.galsaren:plugin", Process.myPid(), null);
        shadowOf(am).setProcesses(List.of(proc));
        plugins.delete();
        app.onCreate();
        assertFalse(plugins.exists());
        LoggerFactory.getLogger(String.class).info("logged");
        assertTrue(ShadowLog.getLogsForTag("java.lang.String").stream().anyMatch(l -> "logged".equals(l.msg)));

        // With the package name as its process name, onCreate treats this as the main process and
        // recreates the folder.
        proc.processName = app.getPackageName();
        shadowOf(am).setProcesses(List.of(proc));
        app.onCreate();
        assertTrue(plugins.isDirectory());
    }

    @Test
    public void initResultSettingsTakeEffect() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        String json = "{\"startURLs\":[\"http://127.0.0.1/a\",\"b/index.html\"],\"apkURLs\":\"http://127.0.0.1/x.apk\","
                + "\"serviceChatURLs\":[\"http://127.0.0.1/chat\"],\"appCode\":\"c1\",\"appName\":\"Name One\"}";
        String b64 = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The string holds comma-separated key:value pairs. The value under key 8 is base64 (no
        // line wraps) of a JSON settings object. Its startURLs array is joined with commas, a
        // one-element array becomes that element, and a plain string such as apkURLs is kept as it
        // is.
        MainActivityBase.ProcessInitResult(activity, new String[]{"2:1,5:40,6:aes,8:" + b64});
        assertEquals("http://127.0.0.1/a,b/index.html", AppConfig.getStartURLs());
        assertEquals("http://127.0.0.1/x.apk", AppConfig.getApkURLs());
        assertEquals("http://127.0.0.1/chat", AppConfig.getServiceChatURLs());
        assertEquals("c1", AppConfig.getAppCode());
        assertEquals("Name One", AppConfig.getAppName());
        WebView cover = activity.findViewById(R.id.webview1);
        // The 40 given under key 5 reaches the cover page as setProgress(40).
        assertTrue(shadowOf(cover).getLastEvaluatedJavascript().contains("setProgress(40)"));
    }

    @Test
    public void localServerAnswersOnItsURL() throws Exception {
        String base = AppBootstrap.startLocalServer(ApplicationBase.getApp());
        assertTrue(base, base.startsWith("http://127.0.0.1:"));
        // A second call returns the same base URL.
        assertEquals(base, AppBootstrap.startLocalServer(ApplicationBase.getApp()));
        // No handler is registered under "none", so the server answers 404.
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "handlers/none").openConnection();
        assertEquals(404, conn.getResponseCode());
        conn.disconnect();
    }
}
