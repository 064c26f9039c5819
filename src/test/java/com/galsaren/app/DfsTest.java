/*
 * Drives the distributed file server end to end. Each test writes files under the folder the
 * backend serves, then reads them through the local HTTP server, through `ShouldInterceptRequest`,
 * or through the server's cache methods. It checks bytes, status codes and what lands in the pack
 * and chunk caches. `setUp` starts a backend on a fresh temporary folder and the local server
 * before every test, so `put` only works after it and all paths are relative to `root`. The
 * helpers `put`, `get` and `packs` are shared by every test.
 */
package com.galsaren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galsaren.Backend;
import com.galsaren.TestUtil;
import com.galsaren.base.AppBootstrap;
import com.galsaren.base.ApplicationBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.VendorBackend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DfsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private String base;
    private VendorBackend backend;
    private DistributedFileServer server;

    @Before
    public void setUp() throws IOException {
        // A new folder per test, deleted by the `TemporaryFolder` rule, so no test sees another's
        // files.
        root = tmp.newFolder("dfs");
        // Kept so a test can read the calls the backend has received.
        backend = Backend.start(root);
        base = AppBootstrap.startLocalServer(ApplicationBase.getApp());
        server = AppBootstrap.getFileServer();
    }

    /**
     * Writes `text` as UTF-8, or else `randomBytes` pseudo-random bytes seeded with that count,
     * and returns what was written. For example, `put("movie.bin", 150000, null)` always yields
     * the same 150000 bytes from `Random(150000)`. Callers pass 0 for `randomBytes` when they give
     * text.
     */
    private byte[] put(String path, int randomBytes, String text) throws IOException {
        byte[] data = text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[randomBytes];
        if (text == null)
            new Random(randomBytes).nextBytes(data);
        File file = new File(root, path);
        // Creates nested directories so paths such as `pkg/img/data.bin` can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /** [status, body, Content-Range] of a GET. */
    private static Object[] get(String url, String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            conn.setRequestProperty("Range", range);
        int code = conn.getResponseCode();
        try (InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            // The Content-Range slot is null for answers that are not partial.
            return new Object[]{code, is == null ? new byte[0] : is.readAllBytes(), conn.getHeaderField("Content-Range")};
        } finally {
            conn.disconnect();
        }
    }

    private File[] packs(String name) {
        File[] files = new File(server.getDistributedFilesCacheDir()).listFiles((d, n) -> n.startsWith(name + ".zip."));
        return files == null ? new File[0] : files;
    }

    @Test
    public void packedFileFetchedVerifiedCachedAndServedAcrossRestarts() throws Exception {
        // Two files of one package, which the backend serves from `.packs/pkg.zip` under `root`.
        byte[] page = put("pkg/index.html", 0, "<html>pack page</html>");
        byte[] data = put("pkg/img/data.bin", 100000, null);

        Object[] r = get(base + "pkg/index.html", null);
        assertEquals(200, r[0]);
        assertArrayEquals(page, (byte[]) r[1]);
        // the pack is kept under its hash, and its two chunks in the chunks cache
        File[] packs = packs("pkg");
        assertEquals(1, packs.length);
        // The hash of the backend's own pack must match both the cached copy's name suffix and its
        // content.
        String hash = Bumper.getFileHash(new File(root, ".packs/pkg.zip").getAbsolutePath());
        assertEquals("pkg.zip." + hash, packs[0].getName());
        assertEquals(hash, Bumper.getFileHash(packs[0].getAbsolutePath()));
        // `chunkHashes` pulls the chunk list out of the backend's answer; every listed hash must
        // exist as a file in the chunks cache.
        assertTrue(Arrays.asList(new File(Bumper.getChunksCacheDir(server.getContext())).list())
                .containsAll(chunkHashes(Bumper.RemoteCall(1018, "pkg/index.html"))));

        // with the backend emptied, from the cache; and after a restart, from the pack the versions remember
        Backend.start(tmp.newFolder("empty"));
        // `data.bin` was never requested, yet it is served: it arrived with the pack fetched for
        // `index.html`.
        r = get(base + "pkg/img/data.bin", null);
        assertEquals(200, r[0]);
        assertArrayEquals(data, (byte[]) r[1]);
        // Port 0 lets the system pick a free port. The same context means the same cache
        // directories as the first server.
        DistributedFileServer restarted = new DistributedFileServer(server.getContext(), "127.0.0.1", 0, 5000);
        try {
            // A fresh versions object built from the context, so the lookup relies on what was
            // persisted, not on the first server's memory.
            restarted.setFileVersions(new DistributeFileVersions(server.getContext()));
            r = get(restarted.getLocalURLBase() + "pkg/img/data.bin", null);
            assertEquals(200, r[0]);
            assertArrayEquals(data, (byte[]) r[1]);
            // A path the pack does not hold is a 404, even though the pack is cached.
            assertEquals(404, get(restarted.getLocalURLBase() + "pkg/none.html", null)[0]);
        } finally {
            // Stopped in `finally` so the port and threads are released when an assertion fails.
            restarted.stop();
        }
    }

    /**
     * Collects the `hash` field of each entry of the `urls` array, in array order.
     */
    private static List<String> chunkHashes(String info) throws Exception {
        JSONArray urls = new JSONObject(info).getJSONArray("urls");
        String[] hashes = new String[urls.length()];
        for (int i = 0; i < hashes.length; ++i)
            hashes[i] = urls.getJSONObject(i).getString("hash");
        return Arrays.asList(hashes);
    }

    @Test
    public void streamedFileServedWholeAndByRange() throws Exception {
        byte[] data = put("movie.bin", 150000, null);

        Object[] r = get(base + "files/movie.bin", null);
        assertEquals(200, r[0]);
        assertArrayEquals(data, (byte[]) r[1]);
        // Ranges are inclusive. 70000-140000 covers 70001 bytes, hence the exclusive end 140001 in
        // `copyOfRange`.
        r = get(base + "files/movie.bin", "bytes=70000-140000");
        assertEquals(206, r[0]);
        assertArrayEquals(Arrays.copyOfRange(data, 70000, 140001), (byte[]) r[1]);
        assertEquals("bytes 70000-140000/150000", r[2]);
        // An open-ended range runs to the last byte: 149990..149999, which is 10 bytes.
        r = get(base + "files/movie.bin", "bytes=149990-");
        assertEquals(206, r[0]);
        assertArrayEquals(Arrays.copyOfRange(data, 149990, 150000), (byte[]) r[1]);
        // A suffix range takes the last 500 bytes: 150000 - 500 = 149500 through 149999.
        r = get(base + "files/movie.bin", "bytes=-500");
        assertArrayEquals(Arrays.copyOfRange(data, 149500, 150000), (byte[]) r[1]);
        assertEquals("bytes 149500-149999/150000", r[2]);
        // A start equal to the length is past the end, and an end equal to the length is refused
        // with 416 too, not clamped.
        assertEquals(416, get(base + "files/movie.bin", "bytes=150000-")[0]);
        assertEquals(416, get(base + "files/movie.bin", "bytes=0-150000")[0]);
        // Streamed files are addressed under the `files/` prefix.
        assertEquals(404, get(base + "files/none.bin", null)[0]);
    }

    @Test
    public void corruptedChunkRefusedAndReported() throws Exception {
        put("bad/index.html", 0, "<html>bad</html>");
        put("bad/data.bin", 100000, null);
        // the backend indexes the pack when first asked; then one byte of its second chunk changes
        JSONObject info = new JSONObject(Bumper.RemoteCall(1025, "bad/index.html"));
        JSONObject chunk = info.getJSONArray("urls").getJSONObject(1);
        try (RandomAccessFile zip = new RandomAccessFile(new File(root, ".packs/bad.zip"), "rw")) {
            // The byte at offset + 10 lies inside the chosen chunk. The second seek is needed
            // because `read` moved the file pointer one byte on.
            zip.seek(chunk.getLong("offset") + 10);
            int b = zip.read();
            zip.seek(chunk.getLong("offset") + 10);
            // XOR with 0xff flips all eight bits, so the byte certainly differs from before.
            zip.write(b ^ 0xff);
        }

        // One bad chunk makes the request fail with 404.
        assertEquals(404, get(base + "bad/index.html", null)[0]);
        // Neither the pack nor the bad chunk is kept in any cache.
        assertEquals(0, packs("bad").length);
        assertFalse(new File(Bumper.getChunksCacheDir(server.getContext()), chunk.getString("hash")).exists());
        // onChunkFailed's report reaches the backend: RemoteCall(1021, "hostHash,chunkHash,index") after ~5 s
        String report = "1021:" + chunk.getString("hostHash") + "," + chunk.getString("hash") + ",1";
        // Polls the backend's recorded calls for up to 10000 ms.
        TestUtil.waitUntil(() -> backend.calls.contains(report), 10000);
    }

    @Test
    public void cachesShrinkAndPurgeKeepWhatTheyMust() throws Exception {
        put("shr/index.html", 0, "<html>shrink</html>");
        put("shr/data.bin", 100000, null);
        byte[] clip = put("clip.bin", 150000, null);
        Context ctx = server.getContext();
        // a server of its own, so that only these files are in its memory cache
        DistributedFileServer s = new DistributedFileServer(ctx, "127.0.0.1", 0, 5000);
        try {
            assertEquals(200, get(s.getLocalURLBase() + "shr/index.html", null)[0]);
            // Sleeps 5 ms so the clip is accessed strictly after the pack, making the pack the
            // older entry.
            Thread.sleep(5);
            assertEquals(200, get(s.getLocalURLBase() + "files/clip.bin", null)[0]);

            // above the limit: the older pack goes whole, the stream drops its least recent chunk
            s.setMaxCacheSize(1);
            // The expected 84464 equals the clip's 150000 bytes less one 65536-byte chunk, with
            // nothing counted for the pack.
            assertEquals(150000 - 65536, s.shrinkCaches());
            assertFalse(s.CheckURICached("shr/index.html"));
            assertFalse(s.CheckURICached("shr/data.bin"));
            assertTrue(s.CheckURICached("files/clip.bin"));
            // the dropped chunk comes back from the chunks cache, then from the backend once that is purged
            assertArrayEquals(clip, (byte[]) get(s.getLocalURLBase() + "files/clip.bin", "bytes=0-149999")[1]);
            assertEquals(0, Bumper.purgeChunksCache(ctx, 0));
            // Evicts memory chunks again; with the chunks cache purged, the next full read has to
            // reach the backend.
            s.shrinkCaches();
            assertArrayEquals(clip, (byte[]) get(s.getLocalURLBase() + "files/clip.bin", "bytes=0-149999")[1]);

            // packs: what the filter keeps stays
            File pack = packs("shr")[0];
            // The filter refuses deletion only of this one pack file and lets every cached file
            // shrink.
            s.setShrinkCacheFilter(new DistributedFileServer.ShrinkCachesFilter() {
                @Override
                public boolean couldDelete(File file) {
                    return !file.equals(pack);
                }

                @Override
                public boolean couldShrink(DistributedFileServer.CachedFileInfo fi) {
                    return true;
                }
            });
            // With the pack protected it survives, and the result equals its length. Once the
            // filter is cleared, the result is 0 and the file is gone.
            assertEquals(pack.length(), s.PurgePackagesCaches(0));
            assertTrue(pack.exists());
            // Null restores the server's default behaviour, with no filter.
            s.setShrinkCacheFilter(null);
            assertEquals(0, s.PurgePackagesCaches(0));
            assertFalse(pack.exists());
        } finally {
            s.stop();
        }
    }

    @Test
    public void webViewRequestToBackendHostAnsweredFromCache() throws Exception {
        byte[] page = put("site/index.html", 0, "<html>site</html>");
        put("site/metacache.txt", 0, "site/index\n");
        // Loads the package into the cache before any request, with no backend round trip during
        // interception.
        assertEquals(1, server.loadURI("site/index.html", false));
        WebView view = new WebView(ApplicationBase.getApp());
        // The port comes from the `backend_url` resource, so the intercepted URLs name the
        // backend's own port.
        int port = Uri.parse(ApplicationBase.getApp().getString(com.galsaren.R.string.backend_url)).getPort();
        // 127.0.0.1 and localhost are never intercepted: "127.1" is the same loopback address by another name
        DistributedFileServer.AddLocalBackendHost("127.1:" + port);
        try {
            WebResourceResponse answer = server.ShouldInterceptRequest(view, request("http://127.1:" + port + "/site/index.html"));
            assertNotNull(answer);
            assertArrayEquals(page, answer.getData().readAllBytes());
            assertEquals("text/html", answer.getMimeType());
            // cached (the pack holds it) but no prefix matches
            assertTrue(server.CheckURICached("site/metacache.txt"));
            assertNull(server.ShouldInterceptRequest(view, request("http://127.1:" + port + "/site/metacache.txt")));
            assertNull(server.ShouldInterceptRequest(view, request("http://127.0.0.1:" + port + "/site/index.html")));
        } finally {
            // The backend host registry is static, so it is cleared in `finally` to keep other
            // tests unaffected.
            DistributedFileServer.ClearLocalBackendHost();
        }
    }

    /**
     * A minimal GET request with no headers, not for the main frame. Only the URL varies between
     * calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
