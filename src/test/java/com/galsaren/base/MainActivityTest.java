/*
 * Tests `MainActivity`'s startup against a backend serving a temporary folder, covering the cover
 * page, the licence refusal dialog and its buttons, and reinstalling the app. It also checks how
 * init results and try-request results map to dialogs, and which start page is loaded. `start`
 * launches the activity with a VIEW intent, and `awaitDialog` blocks until a showing dialog
 * appears, then resets the shadow so the next call waits for a new one. Private handlers of
 * `MainActivityBase` are invoked through reflection. The static `AppReinstallUrl` is reset before
 * each test.
 */
package com.galsaren.base;

import static com.galsaren.TestUtil.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galsaren.Backend;
import com.galsaren.MainActivity;
import com.galsaren.TestUtil;
import com.galsaren.app.AppConfig;
import com.galsaren.app.AppStrings;
import com.galsaren.app.DistributedFileServer;
import com.galsaren.web.PowerWebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import com.galsaren.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start(tmp.getRoot());
        // A static field, so a value set by one test would otherwise carry into the next.
        ApplicationBase.AppReinstallUrl = null;
    }

    private MainActivity start(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // `setup` runs the lifecycle through resume, which starts the cover page and the licence
        // check.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    private AlertDialog awaitDialog() {
        // Polls up to 20 s for a showing dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void call(String name, Class<?> type, Object arg) throws Exception {
        // Looks the method up on `MainActivityBase` by name and one parameter type;
        // `setAccessible` allows calling it even when it is not public.
        Method m = MainActivityBase.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(activity, arg);
    }

    @Test
    public void startupShowsCoverThenLicenceRefusal() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        // The backend serves this file for the reinstall download.
        Files.write(new File(tmp.getRoot(), "app.apk").toPath(), apk);
        TestUtil.clearFileProviderRoots();
        start("webapp://open?q=hello");
        PowerWebView webView = activity.findViewById(R.id.webview1);
        // The first load is the cover page, passed as data with a base URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("setProgress"));
        assertEquals("webapp://open?q=hello", MainActivityBase.getStartupProtocalURL());

        AlertDialog dialog = awaitDialog();
        assertEquals(activity.getString(AppStrings.error_license_expired), message(dialog));
        assertEquals(activity.getString(AppStrings.button_reinstall), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(activity.getString(AppStrings.button_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Reinstall downloads the backend's app.apk in the background and opens the installer
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 15000);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer gets the APK MIME type; its content URI must read back the exact bytes
        // served.
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // OK retries; the backend refuses again; Reinstall from a silent server leaves the main thread free
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket accepts connections but never answers.
            ApplicationBase.AppReinstallUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/app.apk";
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog = awaitDialog();
            long started = System.currentTimeMillis();
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // Runs pending main-thread work; doing so in under 5 s shows the download does not
            // block the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() - started < 5000);
        }

        // without a reinstall URL there is no reinstall button
        ApplicationBase.AppReinstallUrl = null;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog again = awaitDialog();
        assertEquals(activity.getString(AppStrings.error_license_expired), message(again));
        // The button still exists but is hidden.
        assertEquals(View.GONE, again.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        // opened again without a link: the old one is not handed on
        start("webapp://open");
        assertNull(MainActivityBase.getStartupProtocalURL());
    }

    @Test
    public void initCodesBehindTheLicence() throws Exception {
        start("webapp://open");
        awaitDialog();

        // "success:" with a bad code, "error:-6" and anything unparseable each map to their own
        // message.
        call("ProcessTryRequestResult", String.class, "success:abc");
        assertEquals(activity.getString(AppStrings.error_invalid_active_code), message(awaitDialog()));
        call("ProcessTryRequestResult", String.class, "error:-6");
        assertEquals(activity.getString(AppStrings.error_org_not_exists), message(awaitDialog()));
        call("ProcessTryRequestResult", String.class, "nonsense");
        assertEquals(activity.getString(R.string.network_error), message(awaitDialog()));

        File initDat = new File(activity.getFilesDir(), "init.dat");
        Files.write(initDat.toPath(), new byte[]{1});
        // Both -23 and -21 delete `init.dat`, then show the update message and the licence message
        // respectively.
        call("InitBumperReturn", int.class, -23);
        assertFalse(initDat.exists());
        assertEquals(activity.getString(AppStrings.update_message), message(awaitDialog()));

        Files.write(initDat.toPath(), new byte[]{1});
        call("InitBumperReturn", int.class, -21);
        assertFalse(initDat.exists());
        assertEquals(activity.getString(AppStrings.error_license_expired), message(awaitDialog()));
    }

    @Test
    public void startPageIsTheFirstThatAnswers() throws Exception {
        File site = new File(tmp.getRoot(), "site");
        site.mkdirs();
        // Only the candidates expected to answer get a `status.html`.
        Files.write(new File(site, "status.html").toPath(), "ok".getBytes());
        File pack = new File(tmp.getRoot(), "pkg2");
        pack.mkdirs();
        Files.write(new File(pack, "status.html").toPath(), "ok".getBytes());
        start("webapp://open");
        awaitDialog();
        PowerWebView webView = activity.findViewById(R.id.webview1);
        String local = AppBootstrap.getLocalBaseURL();

        // a dead backend host is skipped (and handed to the file server), the live one chosen
        config("http://127.0.0.2:9/x/index.html,http://127.0.0.1:18930/site/index.html");
        call("InitBumperReturn", int.class, 3);
        // The chosen `index.html` becomes `main.html` in the same directory, e.g.
        // `.../site/index.html` becomes `.../site/main.html`.
        waitUntil(() -> "http://127.0.0.1:18930/site/main.html".equals(shadowOf(webView).getLastLoadedUrl()), 20000);
        // Returns 1: the skipped host was registered with the file server exactly once.
        assertEquals(1, DistributedFileServer.RemoveLocalBackendHost("127.0.0.2:9"));

        // a local start URL is made absolute against the local server, which loads it from the DFS
        config("pkg2/index.html");
        call("InitBumperReturn", int.class, 3);
        // The relative `pkg2/index.html` resolves to the local base plus `pkg2/main.html`.
        waitUntil(() -> (local + "pkg2/main.html").equals(shadowOf(webView).getLastLoadedUrl()), 20000);

        // none answers: the home package's main page; a silent one keeps the main thread free meanwhile
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            config("http://127.0.0.1:" + silent.getLocalPort() + "/x/index.html");
            long started = System.currentTimeMillis();
            call("InitBumperReturn", int.class, 3);
            // Returning within 5 s shows the probe does not wait on the main thread.
            assertTrue(System.currentTimeMillis() - started < 5000);
        }
        waitUntil(() -> (local + "app/main.html").equals(shadowOf(webView).getLastLoadedUrl()), 20000);
    }

    private static void config(String startURLs) throws Exception {
        // Splices the comma-separated list into a JSON string without escaping, so the URLs must
        // contain no quotes or backslashes.
        AppConfig.InitAppConfig("{\"startURLs\":\"" + startURLs + "\"}");
    }
}
