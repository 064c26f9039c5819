package com.galsaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.galsaren.Backend;
import com.galsaren.TestUtil;
import com.galsaren.vpn.AppListActivity;
import com.galsaren.web.PowerWebView;
import com.galsaren.web.WebAppInterface;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.VendorBackend;

@RunWith(RobolectricTestRunner.class)
public class BumperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VendorBackend backend;
    private Activity activity;
    private PowerWebView webView;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(tmp.getRoot());
        // AppListActivity serves only as a host Activity for the view and the bridge.
        activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        webView = new PowerWebView(activity);
        bridge = new WebAppInterface(webView, activity, null);
    }

    @Test
    public void licenceIsRefusedByTheBackend() throws Exception {
        // the state file (as MigrateActivity writes it) is what Bumper starts from
        try (FileOutputStream os = new FileOutputStream(Bumper.getLocalDataPath(activity))) {
            // A state file with code=OLDCODE1 and channel=ch7, so initialization starts from a
            // saved code.
            os.write("code=OLDCODE1\nchannel=ch7\n".getBytes(StandardCharsets.UTF_8));
        }
        // 1 marks "no result yet"; the wait ends when Initialize reports any other code.
        AtomicInteger initCode = new AtomicInteger(1);
        String[][] settings = {null};
        Bumper.Initialize(activity, callbacks(settings), initCode::set);
        TestUtil.waitUntil(() -> initCode.get() != 1, 10000);
        assertEquals(-26, initCode.get());
        // setInitResult received an empty settings array.
        assertArrayEquals(new String[0], settings[0]);
        assertFalse(Bumper.isInitialized());
        assertEquals("OLDCODE1", bridge.getActiveCode());
        assertEquals("ch7", bridge.getParentChannelId());

        // After the refusal each licensed call returns the same -26, and the saved code stays
        // OLDCODE1.
        assertEquals(-26, bridge.setActiveCode("NEWCODE12345"));
        assertEquals("OLDCODE1", bridge.getActiveCode());
        assertEquals(-26, bridge.UpdateApp());
        assertEquals(-26, bridge.SetUpgradeCode("UP1"));
        assertEquals("error:-26", Bumper.TryRequest());
        assertEquals(-26, Bumper.RetryAtNetworkError());
    }

    @Test
    public void backendCallsReachTheBackendAndThePage() {
        assertEquals("0|com.other|dev1", bridge.remoteCall(1038, "com.other|dev1"));
        String cmds = "code:ABC,session,tip:" + Base64.encodeToString("hi".getBytes(), Base64.NO_WRAP);
        assertEquals(cmds, bridge.remoteCall(1026, cmds));
        assertEquals("", bridge.remoteCall(999, "x"));

        bridge.remoteCallAsync(1015, "0,abc", "onCall", 7);
        TestUtil.waitUntil(() -> shadowOf(webView).getLastEvaluatedJavascript() != null, 10000);
        // The async answer calls the page function as onCall(id, code, 'base64 of the result'),
        // with 7 as the id and "0|" as the result.
        assertEquals("onCall(7,1015,'" + Base64.encodeToString("0|".getBytes(), Base64.NO_WRAP) + "');",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(backend.calls.contains("1015:0,abc"));
        assertFalse(backend.calls.contains("999:x"));
    }

    @Test
    public void qrCodesAndSharing() throws Exception {
        String dataUrl = bridge.encodeToQR("https://example.test/app?q=1", 300, 300);
        assertTrue(dataUrl.startsWith("data:image/png;base64,"));
        // Everything after the first comma is the base64 PNG, which ZXing decodes back to the
        // original text.
        byte[] png = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        int[] rgb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), rgb)));
        assertEquals("https://example.test/app?q=1", new QRCodeReader().decode(bits).getText());

        Bumper.activeCode = "CODE1";
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // (the first row Robolectric's resolver inserts is <uri>/1)
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg);
        bridge.SaveAccountQRCode("acct", "Game");
        assertEquals(1, resolver.getInsertStatements().size());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The display name is the second argument, "Game", followed by a fixed suffix and .jpg.
        assertEquals("Game账号凭证.jpg", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(600, ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray())).getHeight());

        // shareText returns 1 and starts a chooser intent that wraps the text as EXTRA_TEXT.
        assertEquals(1, bridge.shareText("hello"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT));

        // Clears FileProvider's static root cache so it uses this test's directories rather than
        // those cached by an earlier test.
        TestUtil.clearFileProviderRoots();
        bridge.ShareApp();
        // ShareApp starts its chooser later on the main looper, so the test waits for it.
        TestUtil.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        inner = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", inner.getType());
        Uri apk = inner.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galsaren.FileProvider", apk.getAuthority());
        // The APK is shared as <app name>.apk under cache/temp through the app's FileProvider
        // authority.
        assertEquals("/cache/temp/" + bridge.getAppName() + ".apk", apk.getPath());
    }

    @Test
    public void localWebsocksProxyListens() throws Exception {
        assertEquals(1, bridge.startWebviewLocalSocksProxy("ws://127.0.0.1:9/tunnel", "localhost;127.0.0.1"));
        assertEquals(1, bridge.getWebsocksState());
        int port = bridge.getWebsocksListenPort();
        // A positive port that accepts a TCP connection shows the proxy is listening.
        assertTrue(port > 0);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertTrue(socket.isConnected());
        }
        // started again: the same listener
        assertEquals(1, bridge.startWebviewLocalSocksProxy("ws://127.0.0.1:9/other", null));
        // A second start with another URL keeps the running listener and its port.
        assertEquals(port, bridge.getWebsocksListenPort());
        assertEquals("", bridge.localCall(1, "x"));
    }

    @Test
    public void selectAvailableUrlSkipsDeadAndFailingUrls() throws Exception {
        Files.write(new File(tmp.getRoot(), "status.html").toPath(), "ok".getBytes());
        int deadPort;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so "dead" is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        String live = "http://127.0.0.1:18930/status.html";
        String dead = "http://127.0.0.1:" + deadPort + "/status.html";
        String missing = "http://127.0.0.1:18930/none/status.html";
        // Returns the index of the first URL that answers: 2 for {dead, missing, live}, and -1
        // when none does.
        assertEquals(2, Bumper.SelectAvailableURL(new String[]{dead, missing, live}, 2000, 2000));
        assertEquals(-1, Bumper.SelectAvailableURL(new String[]{dead, missing}, 2000, 2000));
    }

    @Test
    public void splitKeepsEmptyFieldsAndUrlsResolve() throws Exception {
        // split keeps empty fields: "a||b" gives three parts, "" gives one empty part, and "|"
        // gives two.
        assertArrayEquals(new String[]{"a", "", "b"}, Bumper.split("a||b", '|'));
        assertArrayEquals(new String[]{""}, Bumper.split("", ','));
        assertArrayEquals(new String[]{"", ""}, Bumper.split("|", '|'));
        assertArrayEquals(new String[]{"3", "h", "", "", "pkg/x"}, Bumper.split("3|h|||pkg/x", '|'));
        assertEquals("http://h:81/app/status.html",
                Bumper.ResolveURL(Uri.parse("http://h:81/app/index.html?x=1#top"), "status.html", false, false));
        assertEquals("http://h:81/main.html", Bumper.ReplaceFileName("http://h:81/status.html?x=1", "main.html"));

        File f = tmp.newFile("abc.txt");
        Files.write(f.toPath(), "abc".getBytes());
        // The expected value is the MD5 hex of the three bytes "abc" written above.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", bridge.getFileMD5(f.getAbsolutePath()));
        assertNotNull(bridge.getFileFastHash(f.getAbsolutePath()));
    }

    /**
     * Stub callbacks for Bumper.Initialize. Only setInitResult does anything: it stores the items
     * in settings[0] so the test can check them.
     */
    private static Bumper.NativeCallbackInterface callbacks(String[][] settings) {
        return new Bumper.NativeCallbackInterface() {
            public void PopupWebView(String type) {
            }

            public String requestUpdateAPK(String[] params) {
                return Bumper.MakeResult(1, "");
            }

            public String setInitResult(String[] items) {
                settings[0] = items;
                return Bumper.MakeResult(0, "");
            }

            public void OnUnityStartup() {
            }

            public String getLocalBaseURL() {
                return "";
            }

            public String OnPreStartGame(String[] params) {
                return null;
            }

            public boolean shouldInitInGameCall() {
                return false;
            }
        };
    }
}
