/*
 * Tests MigrateActivity against a fake migrator: an embedded NanoHTTPD server on a loopback port.
 * The server answers "/handlers/migrator" requests by their action parameter from answers, serves
 * downloads by path from files, and records every request in asked. Each test fills the maps and
 * launches the activity in mode 1 with the server's base URL. It then waits for the activity to
 * finish and checks the result code, the progress text and the files on disk. setUp also starts
 * Backend in a fresh temporary folder and sets default version and active-data answers that let a
 * migration go ahead.
 */
package com.galsaren.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galsaren.Backend;
import com.galsaren.TestUtil;
import com.galsaren.app.AppStrings;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.galsaren.R;

@RunWith(RobolectricTestRunner.class)
public class MigrateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // the other app's handlers/migrator: answers by action, files by path, and what was asked
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Concurrent collections, because NanoHTTPD writes from its own request threads while the test
     * thread reads.
     */
    private final Map<String, String> files = new ConcurrentHashMap<>();
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private Context ctx;
    private NanoHTTPD server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Backend.start(tmp.newFolder());
        // Port 0 lets the system choose a free port; migrate reads the chosen one back through
        // getListeningPort.
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                Map<String, String> p = s.getParms();
                String action = p.get("action");
                // Downloads are recorded with their path, so a test can assert that one particular
                // file was never requested; other requests record only the action.
                asked.add("download".equals(action) ? "download:" + p.get("path") : action);
                // Any other URI, an action with no answer, or a path not in files gives a null
                // body, and so a 404 "no".
                String body = !s.getUri().equals("/handlers/migrator") ? null
                        : "download".equals(action) ? files.get(p.get("path")) : answers.get(action);
                return body == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no") : newFixedLengthResponse(body);
            }
        };
        // 5000 is the socket read time-out in milliseconds; true makes the server threads daemons.
        server.start(5000, true);
        // Defaults for every test. refusedVersionCancels shows that "0.9" in the last field is
        // accepted where "1.0" cancels, and cancelInActiveDataCancels overwrites the empty active
        // data.
        answers.put("getVersion", "OK|1|2|0.9");
        answers.put("getActiveData", "OK|");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // A file-list line "type|path|md5|size" for content that the server holds under path.
    private String entry(int type, String path, String content) throws Exception {
        files.put(path, content);
        // %032x zero-pads the hex digest to 32 digits, so a digest that starts with zero bytes
        // keeps its full length; signum 1 keeps the BigInteger positive. The size is
        // content.length(), which equals the byte count for these ASCII contents, e.g. "alpha"
        // gives "1|data/a.txt|<md5>|5\n".
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content.getBytes())));
        return type + "|" + path + "|" + md5 + "|" + content.length() + "\n";
    }

    private Activity migrate(String fileList) {
        // The list must be in place before the activity starts, because it requests the list while
        // it runs.
        answers.put("getMigrateFilelist", fileList);
        Intent intent = new Intent(ctx, MigrateActivity.class).putExtra("mode", 1)
                .putExtra("baseURL", "http://127.0.0.1:" + server.getListeningPort());
        // setup() drives create, start and resume; the activity then migrates and finishes itself,
        // and waitUntil polls for up to 15 s.
        Activity activity = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
        TestUtil.waitUntil(activity::isFinishing, 15000);
        return activity;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void modeOneMigratesFiles() throws Exception {
        // Type 1 lands under the files dir at its path, type 3 under the external files dir, and
        // type 2 under the files dir with ".dat" appended.
        String list = entry(1, "data/a.txt", "alpha") + entry(3, "ext/b.bin", "bravo") + entry(2, "bumper", "charlie");
        Activity activity = migrate(list);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the file count line of the last file (the list's closing newline makes a fourth, empty line)
        assertEquals(ctx.getString(AppStrings.migrate_file_progress, 3, 4), ((TextView) activity.findViewById(R.id.progress_text)).getText().toString());
        assertEquals("alpha", read(new File(ctx.getFilesDir(), "data/a.txt")));
        assertEquals("bravo", read(new File(ctx.getExternalFilesDir(null), "ext/b.bin")));
        assertEquals("charlie", read(new File(ctx.getFilesDir(), "bumper.dat")));
        // The download goes through a ".tmp" file, and after a successful run that file no longer
        // exists.
        assertFalse(new File(ctx.getFilesDir(), "data/a.txt.tmp").exists());
    }

    @Test
    public void modeOneSkipsBadEntries() throws Exception {
        // old.txt already exists, so the list entry for it must leave "old" in place and must not
        // even be downloaded.
        Files.write(new File(ctx.getFilesDir(), "old.txt").toPath(), "old".getBytes());
        files.put("bad.txt", "one");
        // The server holds "one" under bad.txt, but this md5 does not match it, so both the file
        // and its .tmp must be gone.
        String badHash = "1|bad.txt|0123456789abcdef0123456789abcdef|3\n";
        // The declared size becomes 4 against 3 characters of content.
        String badSize = entry(1, "short.txt", "two").replace("|3\n", "|4\n");
        // Bad lines: "../evil.txt" points outside the files dir, type 9 is unknown, and its md5
        // field is not hex. good.txt comes last, to show the run gets past every bad line and
        // still ends with RESULT_OK.
        String list = badHash + badSize + entry(1, "../evil.txt", "evil") + entry(1, "old.txt", "new")
                + "9|odd.txt|x|1\n" + entry(1, "good.txt", "good");
        assertEquals(Activity.RESULT_OK, shadowOf(migrate(list)).getResultCode());
        assertFalse(new File(ctx.getFilesDir(), "bad.txt").exists());
        assertFalse(new File(ctx.getFilesDir(), "bad.txt.tmp").exists());
        assertFalse(new File(ctx.getFilesDir(), "short.txt").exists());
        assertFalse(new File(ctx.getFilesDir().getParentFile(), "evil.txt").exists());
        assertEquals("old", read(new File(ctx.getFilesDir(), "old.txt")));
        assertEquals("good", read(new File(ctx.getFilesDir(), "good.txt")));
        // The escaping path is dropped before any download request is made.
        assertFalse(asked.contains("download:../evil.txt"));
        assertFalse(asked.contains("download:old.txt"));
    }

    @Test
    public void refusedVersionCancels() throws Exception {
        String list = entry(1, "v.txt", "v");
        // A newer version and a FAIL answer both end in RESULT_CANCELED.
        for (String version : new String[]{"OK|1|2|1.0", "FAIL|1|2"}) {
            answers.put("getVersion", version);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(migrate(list)).getResultCode());
        }
        // Neither run gets as far as asking for the file list, so nothing is fetched.
        assertFalse(asked.contains("getMigrateFilelist"));
        assertFalse(new File(ctx.getFilesDir(), "v.txt").exists());
    }

    // Needs the merged VendorBackend: RemoteCall(1026) hands back the command data it was given.
    @Test
    public void cancelInActiveDataCancels() throws Exception {
        answers.put("getActiveData", "OK|cancel");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(migrate(entry(1, "c.txt", "c"))).getResultCode());
        assertFalse(asked.contains("getMigrateFilelist"));
    }

    @Test
    public void modeTwoForwardsAndReturnsTargetResult() {
        // Both result codes are tried, to show that the target's result comes back unchanged
        // rather than fixed.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            Intent intent = new Intent(ctx, MigrateActivity.class).putExtra("mode", 2)
                    .putExtra("package", "com.other").putExtra("className", "com.other.Main");
            Activity activity = Robolectric.buildActivity(MigrateActivity.class, intent).setup().get();
            // Mode 2 starts the named component for a result. The forwarded intent carries mode 1
            // and this app's own local server URL as baseURL.
            Intent forwarded = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("com.other.Main", forwarded.getComponent().getClassName());
            assertEquals(1, forwarded.getIntExtra("mode", 0));
            assertNotNull(AppBootstrap.getLocalBaseURL());
            assertEquals(AppBootstrap.getLocalBaseURL(), forwarded.getStringExtra("baseURL"));
            // The activity stays open until the target returns its result.
            assertFalse(activity.isFinishing());
            shadowOf(activity).receiveResult(forwarded, result, null);
            TestUtil.waitUntil(activity::isFinishing, 5000);
            assertEquals(result, shadowOf(activity).getResultCode());
        }
    }
}
