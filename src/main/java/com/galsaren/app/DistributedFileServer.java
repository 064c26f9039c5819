/*
 * Runs an embedded NanoHTTPD server on the device that answers requests from an in-memory map of
 * cached entries and fills that map on demand through remote calls and downloads. Each request URI
 * has its leading slashes stripped and goes through the rewrite table. It is then passed to a
 * registered handler, served from mCachedFiles, or handed to RemoteLoad, which either merges the
 * lookup with other concurrent lookups or makes a single remote call. Package results are
 * downloaded as zip files into the DistributedFiles cache directory, and their metafile entries
 * are registered in the map; streamed results get a ranged stream source over a chunk cache. A
 * static host table lets WebView requests for listed hosts be answered from the same map, failed
 * chunks are reported in batches, and a timer trims the map and both disk caches.
 */
package com.galsaren.app;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class DistributedFileServer extends NanoHTTPD {
    /**
     * Shared by every server instance and guarded by synchronizing on the map itself. Keys are
     * lowercased and are compared in ShouldInterceptRequest against "host:port", so an entry only
     * matches when it was added in that form, e.g. "assets.host:8080".
     */
    private static final HashMap<String, InterceptHost> mInterceptHosts = new HashMap<>();
    private final Context mContext;
    /**
     * Keyed by the first path segment after "handlers/" in serveWithURI; a later registration
     * under the same name replaces the earlier one.
     */
    private final HashMap<String, RequestHandlerCallback> mRequestHandlers = new HashMap<>();
    /**
     * Maps a lowercased source URI to its replacement. loadRewriteRules swaps in a whole new map,
     * while setRewriteRule adds to the current one.
     */
    private HashMap<String, String> mRewriteURIs = new HashMap<>();
    /**
     * Optional. When it is set, RemoteLoad calls fetchCacheFile before each cache lookup, and a
     * newly downloaded pack is recorded through cacheFilePackInfo.
     */
    private DistributeFileVersions mFileVersions = null;
    /**
     * Byte limit (128 MiB) that shrinkCaches compares against the summed cached sizes of
     * mCachedFiles; the timer skips that step when the limit is 0 or less.
     */
    private int mMaxCacheSize = 128 * 1024 * 1024;
    /**
     * Limit of 1 GiB handed to Bumper.purgeChunksCache by the shrink timer; the value 1073741824
     * still fits in an int before it is widened.
     */
    private long mMaxChunksCacheSize = 1024 * 1024 * 1024;
    /**
     * Limit of 512 MiB for the DistributedFiles directory, enforced by PurgePackagesCaches from
     * the shrink timer.
     */
    private long mMaxPackagesCacheSize = 512 * 1024 * 1024;
    /**
     * Period in milliseconds that StartCacheShrinkTimer falls back to when it is given zero or a
     * negative interval.
     */
    private final int CacheShrinkInterval = 60000;
    /**
     * URI to cached entry. It is concurrent because NanoHTTPD worker threads, loader threads and
     * the shrink task all read and write it.
     */
    private final ConcurrentHashMap<String, CachedFileInfo> mCachedFiles;
    /**
     * One PendingRequest per cache key, created on first use under the map's own lock so that
     * concurrent loads of the same key share a single lock object.
     */
    private final HashMap<String, PendingRequest> mPendingRequests;
    /**
     * Queue of chunk failures waiting to be reported; every access synchronizes on the list
     * itself.
     */
    private final ArrayList<FailedChunk> mFailedChunksToReport;
    /**
     * Holds 1 while a delayed report timer is pending and 0 otherwise, so that at most one report
     * timer is queued at a time.
     */
    private final AtomicInteger mPendingReportChunksQueueTimer;
    /**
     * Serializes batch round trips in multRequestFileInfos, so only one thread at a time sends the
     * pending batch.
     */
    private final Object mBatchLoadLock;
    private final AtomicInteger mBatchTaskIdGen;
    /**
     * Batch tasks in flight, by id; RemoteLoad adds each task and removes it once it is done.
     */
    private final ConcurrentHashMap<Integer, BatchLoadTask> mBatchLoadList;
    /**
     * Time in milliseconds that the batch sender waits, while holding mBatchLoadLock, so that more
     * concurrent loads can join one request.
     */
    private int mBatchMergeWaitMills = 200;
    private String mLocalURLBase = null;
    private ShrinkCachesFilter mShrinkCacheFilter = null;
    private Timer mCacheShrinkTimer = null;

    /**
     * Starts listening at once. wait_in_mills is passed to NanoHTTPD as the socket read timeout,
     * and true makes the server threads daemons. An IOException from binding propagates to the
     * caller.
     */
    public DistributedFileServer(Context context, String host, int port, int wait_in_mills) throws IOException {
        super(host, port);
        mCachedFiles = new ConcurrentHashMap<>();
        mPendingRequests = new HashMap<>();
        mFailedChunksToReport = new ArrayList<>();
        mPendingReportChunksQueueTimer = new AtomicInteger(0);
        mBatchLoadLock = new Object();
        mBatchTaskIdGen = new AtomicInteger(0);
        mBatchLoadList = new ConcurrentHashMap<>();
        mContext = context;
        start(wait_in_mills, true);
        int actual_port = getListeningPort();
        mLocalURLBase = "http://" + (host.equals("0.0.0.0") ? "127.0.0.1" : host) + (actual_port == 80 ? "" : (":" + actual_port)) + "/";
        // Extends the library's MIME table, which getMimeTypeForFile consults, with extra
        // extensions. Any exception from put is swallowed, so a table that rejects changes leaves
        // the defaults in place.
        Map<String, String> mime_maps = NanoHTTPD.mimeTypes();
        if (mime_maps != null) {
            try {
                mime_maps.put("json", "application/json");
                mime_maps.put("avi", "video/x-msvideo");
                mime_maps.put("eot", "application/vnd.ms-fontobject");
                mime_maps.put("mjs", "text/javascript");
                mime_maps.put("otf", "font/otf");
                mime_maps.put("txt", "text/plain");
                mime_maps.put("woff", "font/woff");
                mime_maps.put("woff2", "font/woff2");
                mime_maps.put("weba", "audio/webm");
                mime_maps.put("webm", "video/webm");
                mime_maps.put("webp", "image/webp");
                mime_maps.put("apk", "application/vnd.android.package-archive");
                mime_maps.put("zip", "application/zip");
                mime_maps.put("bin", "application/octet-stream");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns 1 when the lowercased host is newly added and 0 when it was already present. Callers
     * must include ":port" for ShouldInterceptRequest to match it.
     */
    public static int AddLocalBackendHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        synchronized (mInterceptHosts) {
            if (!mInterceptHosts.containsKey(h)) {
                InterceptHost ih = new InterceptHost();
                ih.host = h;
                mInterceptHosts.put(h, ih);
                return 1;
            }
            return 0;
        }
    }

    /**
     * Empties the shared table and returns how many hosts it held. Hosts whose metacache prefixes
     * were already fetched lose them along with their entries.
     */
    public static int ClearLocalBackendHost() {
        synchronized (mInterceptHosts) {
            int old_count = mInterceptHosts.size();
            mInterceptHosts.clear();
            return old_count;
        }
    }

    /**
     * Returns 1 if the lowercased host was present and removed, and 0 otherwise.
     */
    public static int RemoveLocalBackendHost(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        synchronized (mInterceptHosts) {
            if (mInterceptHosts.containsKey(h)) {
                mInterceptHosts.remove(h);
                return 1;
            }
            return 0;
        }
    }

    /**
     * Serializes the session's method, remote host and address, URI, query, headers and cookies
     * into one JSON object string. A body of up to Content-Length bytes is added as unpadded,
     * unwrapped Base64. It returns null on a read failure or a JSON error, and a non-numeric
     * Content-Length throws NumberFormatException out of the method.
     */
    public static String HttpSessionToJson(IHTTPSession http_session) {
        try {
            JSONStringer json = new JSONStringer();
            json.object();
            json.key("method").value(http_session.getMethod());
            json.key("host").value(http_session.getRemoteHostName());
            json.key("ip").value(http_session.getRemoteIpAddress());
            json.key("uri").value(http_session.getUri());
            json.key("query").value(http_session.getQueryParameterString());
            long content_length = 0;

            json.key("headers").object();
            Map<String, String> headers = http_session.getHeaders();
            for (Map.Entry<String, String> kv : headers.entrySet()) {
                json.key(kv.getKey()).value(kv.getValue());
                // The key is lowercased before the comparison, so the Content-Length header is
                // found whatever its case.
                if (kv.getKey().toLowerCase(Locale.ROOT).equals("content-length"))
                    content_length = Long.parseLong(kv.getValue());
            }
            json.endObject();
            json.key("cookies").object();
            CookieHandler cookies = http_session.getCookies();
            for (String cookie_name : cookies) {
                json.key(cookie_name).value(cookies.read(cookie_name));
            }
            json.endObject();

            // The body is read only when a positive Content-Length was seen and the method is not
            // HEAD, so a request without that header gets no "body" key.
            if (content_length > 0 && http_session.getMethod() != Method.HEAD) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                InputStream is = http_session.getInputStream();
                if (is != null) {
                    int cap = 8192;
                    byte[] buf = new byte[cap];
                    try {
                        while (true) {
                            // Each read is capped at the bytes still owed, so the loop never
                            // consumes past the body. With a length of 10000, the first read asks
                            // for up to 8192 bytes and the next for up to 1808; after that it asks
                            // for 0, read returns 0, and the loop ends.
                            int rdLen = is.read(buf, 0, (int) Math.min(cap, content_length - os.size()));
                            if (rdLen <= 0) break;
                            os.write(buf, 0, rdLen);
                        }
                    } catch (IOException e) {
                        return null;
                    }
                    byte[] content = os.toByteArray();
                    // NO_WRAP keeps the Base64 on one line and NO_PADDING drops the trailing '='
                    // characters, so consumers must accept unpadded input.
                    String content_base64 = Base64.encodeToString(content, Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);
                    json.key("body").value(content_base64);
                }
            }

            json.endObject();
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Handles only type-2 results and returns true once at least one metafile entry from a pack is
     * in mCachedFiles. It reuses an on-disk pack whose fast hash matches, and otherwise downloads
     * a new one and deletes older packs with the same base name. When the download or its load
     * fails, it falls back to the newest cached pack for that base name.
     */
    private boolean DownloadAndCacheDFSFiles(String cache_key, DFSFileInfo remoteFile) {
        boolean file_ready = false;
        if (remoteFile.type == 2) {
            String base_file_name = remoteFile.path;
            if (base_file_name == null || remoteFile.hash == null)
                return file_ready;
            if (base_file_name.startsWith("zip://"))
                base_file_name = remoteFile.path.substring(6);
            String cached_file_name = base_file_name + "." + remoteFile.hash;
            String cache_dir = getDistributedFilesCacheDir();
            File cache_file = new File(cache_dir + "/" + cached_file_name);
            // Requires the canonical cache path to lie strictly below the cache directory; a name
            // that resolves outside it, for example through "../", makes the method return false
            // without any download.
            if (!isFileInsideDir(new File(cache_dir), cache_file))
                return file_ready;
            if (cache_file.exists()) {
                // A matching fast hash means the file on disk is loaded without downloading. When
                // that load yields 0 entries, the method returns false right away instead of
                // downloading again.
                String hash = Bumper.calcFastHash(cache_file.getAbsolutePath());
                if (hash.compareToIgnoreCase(remoteFile.fastHash) == 0) {
                    int packages = loadPackedZipToCache(cache_file.getAbsolutePath(), remoteFile.hostHash);
                    return (packages > 0);
                }
            }

            File cache_dir_f = new File(cache_dir);
            if (!cache_dir_f.exists())
                cache_dir_f.mkdirs();

            // Blocks the calling thread until the download job reports completion (2) or failure
            // (-1).
            int dlRes = DownloadDFSPackedFiles(remoteFile, cache_file.getAbsolutePath());
            if (dlRes == 2) {
                int packages2 = loadPackedZipToCache(cache_file.getAbsolutePath(), remoteFile.hostHash);
                if (packages2 > 0) {
                    String base_file_name2 = base_file_name;
                    // Deletes every file that shares the base name but not the new hash prefix.
                    // With base "app.zip" and new hash "ab", "app.zip.cd" is deleted while
                    // "app.zip.ab" is kept.
                    File[] packs = new File(cache_dir).listFiles(
                            (dir, name) -> name.startsWith(base_file_name2) && !name.startsWith(base_file_name2 + "." + remoteFile.hash)
                    );
                    if (packs != null) {
                        for (File pack : packs) {
                            pack.delete();
                        }
                    }

                    if (mFileVersions != null)
                        mFileVersions.cacheFilePackInfo(cache_key, remoteFile, cache_file.getAbsolutePath());

                    return true;
                } else
                    cache_file.delete();
            }

            // The fallback strips ".zip" because tryRetrieveCachedPack appends it again. "app.zip"
            // becomes "app", which matches files such as "app.zip.cd".
            if (base_file_name.toLowerCase().endsWith(".zip"))
                base_file_name = base_file_name.substring(0, base_file_name.length() - 4);
            File packed_file = tryRetrieveCachedPack(base_file_name);
            if (packed_file == null)
                return false;

            int packages = loadPackedZipToCache(packed_file.getAbsolutePath(), remoteFile.hostHash);
            if (packages > 0)
                file_ready = true;
        }
        return file_ready;
    }

    /**
     * Compares canonical paths and requires the separator after the directory, so the directory
     * itself and sibling names such as "DistributedFiles2" do not count. An IOException yields
     * false.
     */
    private static boolean isFileInsideDir(File dir, File file) {
        try {
            String dir_path = dir.getCanonicalPath();
            String file_path = file.getCanonicalPath();
            return file_path.startsWith(dir_path + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds one download request whose chunk groups are keyed by URL index, runs a DownloadJob,
     * and waits on a latch. It returns 2 on completion and -1 on failure, or 0 if the wait is
     * interrupted before either callback runs.
     */
    private int DownloadDFSPackedFiles(DFSFileInfo remoteFile, String file_path) {
        ArrayList<DownloadJob.DownloadRequest> download_files = new ArrayList<>();
        DownloadJob.DownloadRequest dr = new DownloadJob.DownloadRequest();
        dr.size = remoteFile.size;
        dr.hash = remoteFile.hash;
        dr.type = remoteFile.type;
        dr.filePath = file_path;

        // The URLs arrive grouped by chunk hash, but here they are regrouped by index. Alternative
        // URLs for the same index therefore land in one HashChunkGroup, which is created with the
        // whole file's hash.
        for (Map.Entry<String, ArrayList<DFSFileUrl>> kv : remoteFile.urlsByHash.entrySet()) {
            ArrayList<DFSFileUrl> remoteUrls = kv.getValue();
            if (remoteUrls.size() == 0) continue;
            for (DFSFileUrl remoteUrl : remoteUrls) {
                if (!dr.chunkGroups.containsKey(remoteUrl.index)) {
                    dr.chunkGroups.put(remoteUrl.index, new HashChunkGroup(remoteFile.hash));
                }
                HashChunkGroup.ChunkRequest cr = new HashChunkGroup.ChunkRequest();
                cr.hash = remoteUrl.hash;
                cr.hostHash = remoteFile.hostHash;
                cr.index = remoteUrl.index;
                cr.offset = remoteUrl.offset;
                cr.length = remoteUrl.length;
                cr.decryptKey = remoteUrl.decryptKey;
                cr.setDownType(remoteUrl.downType);
                // The local URL base is passed along with each chunk URL, which ties chunk
                // requests to this server's own address.
                cr.setUrl(remoteUrl.url, getLocalURLBase());
                HashChunkGroup g = dr.chunkGroups.get(remoteUrl.index);
                if (g != null)
                    g.addChunk(cr);
            }
        }

        download_files.add(dr);

        DownloadJob dl = new DownloadJob(0, download_files);
        dl.setChunksCacheDir(Bumper.getChunksCacheDir(mContext));

        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous listener hand its result back to the waiting
        // thread.
        final int[] result = {0};
        dl.start(new DownloadJob.DownloadListener() {
            @Override
            public void onProgress(DownloadJob.DownloadEntry entry, long downloaded, long total, long datarate) {
            }

            @Override
            public void onFailed(DownloadJob.DownloadEntry entry, int error_code) {
                result[0] = -1;
                latch.countDown();
            }

            @Override
            public void onCompleted(DownloadJob.DownloadEntry entry) {
                result[0] = 2;
                latch.countDown();
            }

            @Override
            public String getTempFilePath(DownloadJob.DownloadEntry download) {
                // Downloads are written to "<path>.tmp" and only renamed onto the final path in
                // commitTempFile; the rename result decides whether the commit succeeds.
                return download.filePath + ".tmp";
            }

            @Override
            public boolean commitTempFile(DownloadJob.DownloadEntry download, String tmp_file) {
                File local_file = new File(tmp_file);
                return local_file.renameTo(new File(download.filePath));
            }

            @Override
            public void onChunkFailed(DownloadJob.DownloadRequest downloadRequest, HashChunkGroup.ChunkRequest chunkRequest, int chunkIndex) {
                synchronized (mFailedChunksToReport) {
                    for (FailedChunk fc : mFailedChunksToReport) {
                        if (fc.hostHash.equals(chunkRequest.hostHash) && fc.fileHash.equals(chunkRequest.hash))
                            if (fc.chunkIndex == chunkIndex)
                                return;
                    }
                    FailedChunk fc = new FailedChunk();
                    fc.fileHash = chunkRequest.hash;
                    fc.hostHash = chunkRequest.hostHash;
                    fc.chunkIndex = chunkIndex;
                    mFailedChunksToReport.add(fc);

                    // compareAndSet from 0 to 1 lets only one caller schedule the timer;
                    // DelayedFailedChunksReporter resets the flag to 0 after it has drained the
                    // queue.
                    if (mPendingReportChunksQueueTimer.compareAndSet(0, 1)) {
                        Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                DelayedFailedChunksReporter();
                            }
                        }, 5000);
                    }
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
        }
        return result[0];
    }

    /**
     * Sends up to 20 unreported failures through remote call 1021 as "host,file,index" records
     * joined by '|' and marks them reported. If the cap was reached, it runs again five seconds
     * later. Otherwise it clears the whole list and releases the timer flag. With 25 queued, the
     * first run sends 20 and reschedules, and the second sends 5 and clears.
     */
    private void DelayedFailedChunksReporter() {
        synchronized (mFailedChunksToReport) {
            ArrayList<FailedChunk> pendingFailedChunks = new ArrayList<>();
            boolean all_processed = true;
            for (FailedChunk cc : mFailedChunksToReport) {
                if (cc.reported) continue;
                pendingFailedChunks.add(cc);
                cc.reported = true;
                // Reaching 20 always schedules another run, even when exactly 20 were pending;
                // that later run finds nothing to send and only clears the list.
                if (pendingFailedChunks.size() >= 20) {
                    all_processed = false;
                    break;
                }
            }

            if (pendingFailedChunks.size() > 0) {
                StringBuilder param = new StringBuilder();
                for (FailedChunk c : pendingFailedChunks) {
                    if (param.length() > 0)
                        param.append("|");
                    param.append(c.hostHash);
                    param.append(",");
                    param.append(c.fileHash);
                    param.append(",");
                    param.append(c.chunkIndex);
                }
                // The result of the remote call is not examined, so items stay marked as reported
                // even if sending them failed.
                Bumper.RemoteCall(1021, param.toString());
            }

            if (all_processed) {
                mFailedChunksToReport.clear();
                mPendingReportChunksQueueTimer.set(0);
            } else {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        DelayedFailedChunksReporter();
                    }
                }, 5000);
            }
        }
    }

    /**
     * Allocates a buffer of the entry's uncompressed size and reads until it is full or the stream
     * ends. On an early end, the remaining bytes stay zero. An IOException returns null.
     */
    private byte[] ReadZipEntryToBuffer(ZipFile zipFile, ZipEntry fileEntry) {
        try {
            InputStream is = zipFile.getInputStream(fileEntry);
            if (is == null)
                return null;

            int file_size = (int) fileEntry.getSize();
            byte[] buf = new byte[file_size];
            int has_read = 0;
            while (has_read < file_size) {
                int rd_len = is.read(buf, has_read, file_size - has_read);
                if (rd_len < 0) break;
                has_read += rd_len;
            }

            is.close();

            return buf;
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Loads one URI into mCachedFiles and reports it through the callback, then returns whether it
     * succeeded. "files/…" URIs are keyed by the whole lowercased URI, and any other URI is keyed
     * by its first segment, so "app/js/main.js" and "app/a.css" share the key "app". A URI with
     * fewer than two segments, such as "index.html", fails at once.
     */
    private boolean RemoteLoad(String uri, LoadCallback callback) {
        boolean is_file = false;
        uri = uri.trim();
        String cache_uri;
        String[] uriTokens = uri.split("/");
        if (uriTokens.length < 2)
            return false;

        String type = uriTokens[0].toLowerCase();
        if (type.compareTo("files") == 0) {
            is_file = true;
            cache_uri = uri.toLowerCase(Locale.ROOT);
        } else
            cache_uri = type;

        // the uri sent to the backend; cache lookups keep the original uri
        String request_uri = is_file ? "file://" + uri.substring("files/".length()) : uri;
        request_uri = request_uri.trim();
        request_uri = request_uri.toLowerCase(Locale.ROOT);
        request_uri = request_uri.replace('\\', '/');

        PendingRequest pending_request = null;
        // The entry is created and fetched under the map's lock so that racing callers end up with
        // the same PendingRequest.
        synchronized (mPendingRequests) {
            if (!mPendingRequests.containsKey(cache_uri))
                mPendingRequests.put(cache_uri, new PendingRequest());
            pending_request = mPendingRequests.get(cache_uri);
        }

        if (pending_request == null)
            return false;

        boolean remoteFileLoaded = false;
        // Holding the per-key lock makes a second load of the same key wait for the first one. It
        // then usually finds the entry in the lookup just below and returns without any remote
        // call.
        synchronized (pending_request.lock) {
            // The result of fetchCacheFile is not used; any effect it has must show up in
            // mCachedFiles before the lookup below.
            if (mFileVersions != null)
                mFileVersions.fetchCacheFile(this, cache_uri, uri);

            {
                // The lookup uses the URI as given, not lowercased, so its case must match the
                // keys written from metafiles or by makeDistributeFileCacheInfo.
                CachedFileInfo localFile = mCachedFiles.get(uri);
                if (localFile != null) {
                    localFile.lastAccess = System.currentTimeMillis();
                    if (callback != null) {
                        if (is_file) callback.onStreamedFileLoaded(uri, localFile);
                        else callback.onResourceLoaded(uri, localFile);
                    }
                    return true;
                }
            }

            // From the second attempt on a key, the newest local pack named after the first
            // segment is tried before going remote again.
            if (pending_request.loadRequested) {
                File packfile = tryRetrieveCachedPack(type);
                if (packfile != null) {
                    int packages = loadPackedZipToCache(packfile.getAbsolutePath(), Bumper.getPackHostHash(packfile));
                    if (packages > 0) {
                        CachedFileInfo localFile = mCachedFiles.get(uri);
                        if (localFile != null) {
                            localFile.lastAccess = System.currentTimeMillis();
                            if (callback != null) {
                                if (is_file) callback.onStreamedFileLoaded(uri, localFile);
                                else callback.onResourceLoaded(uri, localFile);
                            }
                            return true;
                        }
                    }
                }
            }

            pending_request.loadRequested = true;

            // File requests always take the single-call path. Other requests are batched whenever
            // the merge wait is positive or another batch is already in flight.
            if (!is_file && (mBatchMergeWaitMills > 0 || mBatchLoadList.size() > 0)) {
                int task_id = mBatchTaskIdGen.incrementAndGet();

                BatchLoadTask batch = new BatchLoadTask(task_id);
                batch.url = request_uri;
                mBatchLoadList.put(task_id, batch);

                // Every waiting thread calls multRequestFileInfos. Whichever thread holds the
                // batch lock sends all pending tasks and marks them done, and the other threads
                // poll every 50 ms until their own task is done.
                do {
                    multRequestFileInfos(batch);
                    if (!batch.done) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                } while (!batch.done);

                // The task is removed once done, so a later empty list with a zero merge wait
                // sends file-info lookups back to the single-call path.
                mBatchLoadList.remove(task_id);

                // A negative status means either no result (-1) or an unparsable response (-2).
                if (batch.status < 0)
                    return false;

                // Status 2 means a package to download and unpack, and status 3 means a streamed
                // file. On this path both use onResourceLoaded or onStreamedFileLoaded according
                // to the status, not is_file.
                if (batch.status == 2) {
                    if (batch.fileInfo != null) {
                        if (DownloadAndCacheDFSFiles(cache_uri, batch.fileInfo)) {
                            CachedFileInfo localFile = mCachedFiles.get(uri);
                            if (localFile != null) {
                                localFile.lastAccess = System.currentTimeMillis();
                                if (callback != null) callback.onResourceLoaded(uri, localFile);
                                return true;
                            }
                        }
                    }
                } else if (batch.status == 3) {
                    CachedFileInfo localFile = makeDistributeFileCacheInfo(uri, batch.fileInfo);
                    if (localFile != null) {
                        if (callback != null) callback.onStreamedFileLoaded(uri, localFile);
                        return true;
                    }
                }

                return false;
            }

            // The pending failure report, which starts with '|', is appended to the URI. With one
            // queued failure the parameter reads "app/a.js|h1,f1,3".
            String response = Bumper.RemoteCall(1018, request_uri + fetchPendingFailedChunksReport());
            remoteFileLoaded = parseSingleRemoteLoadFile(uri, callback, cache_uri, response);
        }
        return remoteFileLoaded;
    }

    /**
     * Checks only the in-memory map after URI mapping and never triggers a remote load.
     */
    public boolean CheckURICached(String in_uri) {
        String uri = mapURI(in_uri);
        if (uri == null)
            return false;
        CachedFileInfo localFile = mCachedFiles.get(uri);
        return (localFile != null);
    }

    /**
     * Deletes the files directly inside the package directory and then the directory itself.
     * Errors are swallowed, and entries already in mCachedFiles keep their open zip handles.
     */
    public void ClearPackagesCaches() {
        try {
            File cached_path = new File(getDistributedFilesCacheDir());
            if (!cached_path.exists())
                return;

            File[] files = cached_path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists())
                        file.delete();
                }
            }

            cached_path.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Returns a fresh stream for a cached entry, or null when the mapped URI is not in the map; it
     * never loads remotely.
     */
    public InputStream GetURICachedStream(String in_uri) {
        String uri = mapURI(in_uri);
        if (uri == null)
            return null;

        CachedFileInfo localFile = mCachedFiles.get(uri);
        if (localFile != null)
            return localFile.openStream();

        return null;
    }

    /**
     * Deletes the least recently modified files until the directory total is at or below the limit
     * and returns what remains. With 300, 200 and 100 MB files, oldest first, and a 512 MB limit,
     * only the 300 MB file goes. A file the filter refuses is skipped and the next oldest is
     * tried. On any exception it falls back to getPackagesCacheSize.
     */
    public synchronized long PurgePackagesCaches(long max_cache_size) {
        try {
            String cached_path = getDistributedFilesCacheDir();
            if (cached_path == null)
                return 0;

            File path = new File(cached_path);
            File[] files = path.listFiles();
            if (files == null)
                return 0;

            ArrayList<File> filesList = new ArrayList<>();
            Collections.addAll(filesList, files);

            Collections.sort(filesList, (lhs, rhs) -> Long.compare(lhs.lastModified(), rhs.lastModified()));

            long total_size = 0;
            for (File file : filesList) {
                total_size += file.length();
            }

            for (File file : filesList) {
                if (total_size <= max_cache_size)
                    break;

                if (mShrinkCacheFilter == null || mShrinkCacheFilter.couldDelete(file)) {
                    long file_size = file.length();
                    if (file.delete())
                        total_size -= file_size;
                }
            }
            return total_size;
        } catch (Exception e) {
        }

        return getPackagesCacheSize();
    }

    /**
     * Replaces any handler already registered under app_name; the map is a plain HashMap with no
     * locking.
     */
    public void RegisterRequestHandler(String app_name, RequestHandlerCallback callback) {
        mRequestHandlers.put(app_name, callback);
    }

    public WebResourceResponse ShouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (view == null || request == null)
            return null;

        if (mInterceptHosts.size() == 0)
            return null;

        Uri uri = request.getUrl();
        if (uri == null)
            return null;

        if (request.getMethod().equals("POST"))
            return null;

        String host = uri.getHost();
        if (host == null)
            return null;

        host = host.toLowerCase(Locale.ROOT);
        if (host.equals("127.0.0.1") || host.equals("localhost"))
            return null;

        // The host is compared with ":" and the port appended. Android's Uri reports -1 when the
        // URL carries no port, so such a request builds a key ending in ":-1".
        host += ":" + uri.getPort();
        InterceptHost ih = null;
        synchronized (mInterceptHosts) {
            for (String k : mInterceptHosts.keySet()) {
                if (k.equals(host)) {
                    ih = mInterceptHosts.get(k);
                    break;
                }
            }
        }

        if (ih == null)
            return null;

        // The per-host lock makes concurrent requests wait for a single metacache fetch instead of
        // starting their own.
        synchronized (ih.lock) {
            if (ih.blockedPrefixes == null) {
                String url = Bumper.ResolveURL(uri, "metacache.txt", false, false);
                final CountDownLatch latch = new CountDownLatch(1);
                InterceptHost finalIh = ih;
                MemoryDownloader.Download(url, 0, false, 30000, 30000, new MemoryDownloader.DownloadListener() {
                    @Override
                    public int onProgress(int tag, long length, long downloaded, long speed) {
                        return 0;
                    }

                    @Override
                    public int onUrlValid(int tag, int length, String finalUrl) {
                        return 1;
                    }

                    @Override
                    public void onSuccess(int tag, byte[] data) {
                        try {
                            String metas = new String(data, StandardCharsets.UTF_8);
                            String[] prefixes = Bumper.split(metas, '\n');
                            ArrayList<String> lowercase_prefixes = new ArrayList<>();
                            for (String p : prefixes) {
                                if (p.trim().length() > 0) // a blank line would match every path
                                    lowercase_prefixes.add(p.trim().toLowerCase(Locale.ROOT));
                            }

                            finalIh.blockedPrefixes = new String[lowercase_prefixes.size()];
                            lowercase_prefixes.toArray(finalIh.blockedPrefixes);
                        } catch (Exception e) {
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onNotModified(int tag, int code) {
                    }

                    @Override
                    public void onFailed(int tag, int errorCode, String message) {
                        // On failure the prefix list becomes empty, and the same happens after a
                        // timeout below. Because blockedPrefixes is then non-null, metacache.txt
                        // is fetched at most once per InterceptHost.
                        finalIh.blockedPrefixes = new String[0];
                        latch.countDown();
                    }
                });

                try {
                    // Waits at most 30 seconds; an interrupt or timeout leaves the list null until
                    // the following check sets it to empty.
                    latch.await(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                }
                if (ih.blockedPrefixes == null)
                    ih.blockedPrefixes = new String[0];
            }
        }

        String file_path = uri.getPath();
        if (file_path == null)
            return null;

        // Strips leading slashes and backslashes so the path can be compared with the prefixes and
        // used as a cache URI.
        while (file_path.startsWith("/") || file_path.startsWith("\\"))
            file_path = file_path.substring(1);

        String lcase_file_path = file_path.toLowerCase(Locale.ROOT);
        // Only the comparison is lowercased; the lookup uses the original case. With prefix
        // "static/", the path "/Static/app.js" matches, and the entry sought is "Static/app.js".
        for (String p : ih.blockedPrefixes) {
            if (lcase_file_path.startsWith(p))
                return tryInterceptRequestFromCache(view, request, file_path);
        }

        return null;
    }

    /**
     * Cancels any earlier timer and runs the three trims at a fixed rate, the first time after one
     * interval. The work is handed to BackgroundExecutor.executor so the timer thread is not held
     * up, and each trim is skipped when its limit is 0 or less.
     */
    public void StartCacheShrinkTimer(int interval_in_mills) {
        if (mCacheShrinkTimer != null)
            mCacheShrinkTimer.cancel();

        mCacheShrinkTimer = new Timer();
        if (interval_in_mills <= 0)
            interval_in_mills = CacheShrinkInterval;

        mCacheShrinkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                BackgroundExecutor.executor.execute(() -> {
                    try {
                        if (mMaxCacheSize > 0)
                            shrinkCaches();

                        if (mMaxChunksCacheSize > 0)
                            Bumper.purgeChunksCache(mContext, mMaxChunksCacheSize);

                        if (mMaxPackagesCacheSize > 0)
                            PurgePackagesCaches(mMaxPackagesCacheSize);
                    } catch (Exception e) {
                    }
                });
            }
        }, interval_in_mills, interval_in_mills);
    }

    public void UnRegisterRequestHandler(String registered_app_name) {
        mRequestHandlers.remove(registered_app_name);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The directory lies under the app's cache directory; callers create it on demand, and
     * ClearPackagesCaches removes it.
     */
    public String getDistributedFilesCacheDir() {
        return mContext.getCacheDir().getAbsoluteFile() + "/DistributedFiles";
    }

    public DistributeFileVersions getFileVersions() {
        return mFileVersions;
    }

    public String getLocalURLBase() {
        return mLocalURLBase;
    }

    public int getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public long getMaxChunksCacheSize() {
        return mMaxChunksCacheSize;
    }

    /**
     * Sums the lengths of the entries directly in the package directory, returning 0 when the
     * directory is missing or an exception occurs.
     */
    public long getPackagesCacheSize() {
        try {
            String path = getDistributedFilesCacheDir();
            if (path == null)
                return 0;

            File path_file = new File(path);
            File[] files = path_file.listFiles();
            if (files == null)
                return 0;

            long size = 0;
            for (File file : files) {
                size += file.length();
            }
            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    public long getMaxPackagesCacheSize() {
        return mMaxPackagesCacheSize;
    }

    /**
     * Opens the zip, reads its "metafile.dfs" and registers one mCachedFiles entry per line with
     * at least five '|' fields, replacing any entry with the same URI. All entries share the one
     * open ZipFile. The line "3|abc|x|1024|app/index.html" registers "app/index.html" as type 3
     * with size 1024. It returns the count registered.
     */
    public int loadPackedZipToCache(String zip_file, String host_hash) {
        ZipFile zipFile = null;
        int files_cached = 0;

        try {
            zipFile = new ZipFile(new File(zip_file), ZipFile.OPEN_READ);
            ZipEntry fileEntry = zipFile.getEntry("metafile.dfs");
            if (fileEntry == null) {
                zipFile.close();
                return 0;
            }

            byte[] buf = ReadZipEntryToBuffer(zipFile, fileEntry);
            if (buf == null) {
                zipFile.close();
                return 0;
            }

            // The metafile bytes are decoded with the platform default charset, which on Android
            // is UTF-8.
            String metafile = new String(buf);
            String[] lines = Bumper.split(metafile, '\n');
            for (String line : lines) {
                // A trailing '\r' is removed so that files with CRLF line endings parse the same
                // as LF files.
                if (line.endsWith("\r"))
                    line = line.substring(0, line.length() - 1);
                if (line.length() == 0)
                    continue;
                String[] fd = Bumper.split(line, '|');
                if (fd.length < 5)
                    continue;

                String uri = fd[4];
                mCachedFiles.put(uri, new CachedFileInfo());
                CachedFileInfo cacheFile = mCachedFiles.get(uri);
                if (cacheFile == null)
                    continue;
                cacheFile.path = uri;
                cacheFile.type = Integer.parseInt(fd[0]);
                cacheFile.hash = fd[1];
                cacheFile.hostHash = host_hash;
                cacheFile.size = Integer.parseInt(fd[3]);
                // The zip entry is looked up under the same name as the URI; if it is absent,
                // zipEntry stays null and responseWithCacheInfo answers 404 for it.
                cacheFile.zipEntry = zipFile.getEntry(uri);
                cacheFile.zipFile = zipFile;
                ++files_cached;
            }
        } catch (IOException e) {
        }

        // The zip stays open while any entry references it and is closed here only when nothing
        // was registered.
        if (files_cached == 0) {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }

        return files_cached;
    }

    /**
     * Parses "source|target" lines into a new map and installs it, dropping any rules added
     * earlier. Blank lines and lines without '|' are skipped, and fields after the second are
     * ignored. It returns the line count, skipped lines included.
     */
    public int loadRewriteRules(String content) {
        HashMap<String, String> rules = new HashMap<>();

        String[] lines = Bumper.split(content, '\n');
        for (String line : lines) {
            line = line.trim();
            if (line.length() < 1)
                continue;
            String[] fds = Bumper.split(line, '|');
            if (fds.length < 2)
                continue;
            rules.put(fds[0].toLowerCase(Locale.ROOT), fds[1]);
        }

        mRewriteURIs = rules;

        return lines.length;
    }

    /**
     * With async set, it starts a new thread and returns 0 at once. Otherwise it returns 1 when
     * RemoteLoad succeeds and -1 when it fails.
     */
    public int loadURI(String path, boolean async) {
        String uri = mapURI(path);
        if (async) {
            new Thread(() -> RemoteLoad(uri, null)).start();
            return 0;
        } else {
            boolean loaded = RemoteLoad(uri, null);
            if (loaded) return 1;
            return -1;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD calls this for every request on its worker threads, so everything reachable
        // from here can run concurrently.
        return serveWithURI(session, session.getUri());
    }

    /**
     * Maps the URI, then dispatches it. "handlers/<name>/…" goes to a registered handler, and
     * anything else is served from the cache or through RemoteLoad; every miss gives a 404.
     * "handlers/chat/send" and "handlers/chat" both resolve to the handler "chat".
     */
    public Response serveWithURI(IHTTPSession session, String uri) {
        uri = mapURI(uri);
        if (uri == null)
            return response404(session, null);

        if (uri.startsWith("handlers/")) {
            uri = uri.substring("handlers/".length());
            while (uri.startsWith("/") || uri.startsWith("\\"))
                uri = uri.substring(1);
            String app_name = uri;
            int first_slash = app_name.indexOf('/');
            // indexOf returns -1 when there is no slash, so the whole remainder becomes the name.
            // Zero cannot occur because leading slashes were stripped.
            if (first_slash <= 0) {
                first_slash = app_name.length();
            }
            app_name = app_name.substring(0, first_slash);
            if (mRequestHandlers.containsKey(app_name)) {
                RequestHandlerCallback cb = mRequestHandlers.get(app_name);
                return cb.serve(this, session);
            }

            return response404(session, null);
        }
        CachedFileInfo localFile = mCachedFiles.get(uri);
        if (localFile != null) {
            // Every hit refreshes lastAccess, which shrinkCaches uses to evict the least recently
            // used entries first.
            localFile.lastAccess = System.currentTimeMillis();
            return responseWithCacheInfo(session, uri, localFile);
        } else {
            // The callback stores its response in this array. A load that succeeds without
            // producing a response still ends in a 404.
            Response[] temp_resource = {null};
            if (RemoteLoad(uri, new LoadCallback() {
                @Override
                public void onResourceLoaded(String uri, CachedFileInfo localFile) {
                    temp_resource[0] = responseWithCacheInfo(session, uri, localFile);
                }

                @Override
                public void onStreamedFileLoaded(String uri, CachedFileInfo localFile) {
                    // A streamed file fetched on a miss is sent whole with status 200; Range
                    // headers are honoured only once it is cached and reached through
                    // responseWithCacheInfo.
                    temp_resource[0] = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(localFile.path), new RangedFileStream(localFile.streamSource, 0, localFile.size), localFile.size);
                    temp_resource[0].addHeader("Accept-Ranges", "bytes");
                    temp_resource[0].addHeader("Access-Control-Allow-Origin", "*");
                }
            }) && temp_resource[0] != null) {
                return temp_resource[0];
            } else
                return response404(session, null);
        }

    }

    /**
     * Selects up to 20 unreported failures the same way DelayedFailedChunksReporter does and marks
     * them reported. It returns them as "|host,file,index" records to append to a request, or ""
     * when there are none. It neither clears the list nor resets the timer flag.
     */
    private String fetchPendingFailedChunksReport() {
        StringBuilder param = new StringBuilder();

        synchronized (mFailedChunksToReport) {
            ArrayList<FailedChunk> pendingFailedChunks = new ArrayList<>();
            for (FailedChunk cc : mFailedChunksToReport) {
                if (cc.reported) continue;
                pendingFailedChunks.add(cc);
                cc.reported = true;
                if (pendingFailedChunks.size() >= 20)
                    break;
            }

            if (pendingFailedChunks.size() > 0) {
                for (FailedChunk c : pendingFailedChunks) {
                    param.append("|");
                    param.append(c.hostHash);
                    param.append(",");
                    param.append(c.fileHash);
                    param.append(",");
                    param.append(c.chunkIndex);
                }
            }
        }

        return param.toString();
    }

    /**
     * Accepts only type 1 and replaces any existing entry for the URI with one that streams
     * through a new StreamSource over the chunk cache. The entry's path is the server's path, not
     * the URI, and shrinkCaches relies on that.
     */
    private CachedFileInfo makeDistributeFileCacheInfo(String uri, DFSFileInfo serverFile) {
        if (serverFile == null || serverFile.type != 1) return null;

        mCachedFiles.put(uri, new CachedFileInfo());
        CachedFileInfo localFile = mCachedFiles.get(uri);
        if (localFile != null) {
            localFile.path = serverFile.path;
            localFile.type = serverFile.type;
            localFile.hash = serverFile.hash;
            localFile.hostHash = serverFile.hostHash;
            localFile.size = serverFile.size;
        }

        if (localFile != null)
            localFile.streamSource = new RangedFileStream.StreamSource(this, localFile, Bumper.getChunksCacheDir(mContext));

        return localFile;
    }

    /**
     * Strips leading '/' characters (but not backslashes) and looks the lowercased result up in
     * the rewrite map. A replacement is returned exactly as stored. Given "/App/Index.html", the
     * rule "app/index.html|app/v2/index.html" yields "app/v2/index.html"; with no rule,
     * "App/Index.html" is returned.
     */
    private String mapURI(String in_uri) {
        String uri = in_uri;
        while (uri.startsWith("/"))
            uri = uri.substring(1);

        final String lk_uri = uri.toLowerCase(Locale.ROOT);
        if (mRewriteURIs != null && mRewriteURIs.containsKey(lk_uri))
            uri = mRewriteURIs.get(lk_uri);
        return uri;
    }

    /**
     * Sends one remote call 1025 for up to 20 pending tasks and fills in each task's status and
     * file info from the reply. Every task sent is marked done with status -1 before parsing, so
     * its waiters stop even when the reply is unusable.
     */
    private void multRequestFileInfos(BatchLoadTask batch) {
        synchronized (mBatchLoadLock) {
            // Another thread may have sent this task while this one waited for the lock.
            if (batch.done)
                return;

            if (mBatchMergeWaitMills > 0) {
                try {
                    // The sleep happens while the lock is held, which lets other loads add their
                    // tasks to mBatchLoadList in time for this request.
                    Thread.sleep(mBatchMergeWaitMills);
                } catch (InterruptedException e) {
                }
            }

            String failed_chunks_report = fetchPendingFailedChunksReport();
            ArrayList<Integer> task_ids = new ArrayList<>();
            StringBuilder param = new StringBuilder();
            // ConcurrentHashMap iteration order is unspecified; tasks beyond the first 20 wait for
            // a later round.
            for (BatchLoadTask lt : mBatchLoadList.values()) {
                if (lt.done)
                    continue;
                if (param.length() > 0)
                    param.append(',');
                param.append(lt.url);
                task_ids.add(lt.taskId);
                if (task_ids.size() >= 20)
                    break;
            }

            if (task_ids.size() == 0)
                return;

            int http_status;
            // The parameter is the comma-joined URLs followed by any failure report, e.g.
            // "app/a.js,app/b.css|h1,f1,2".
            String response = Bumper.RemoteCall(1025, param.toString() + failed_chunks_report);
            ArrayList<BatchLoadTask> processed_tasks = new ArrayList<>();
            for (int id : task_ids) {
                BatchLoadTask task = mBatchLoadList.get(id);
                if (task == null)
                    continue;
                task.done = true;
                task.status = -1;
                processed_tasks.add(task);
            }

            try {
                JSONObject json = new JSONObject(response);
                http_status = json.getInt("status");
                if (http_status != 2)
                    return;

                if (!json.has("rets"))
                    return;

                HashMap<String, DFSFileInfo> serverFiles = new HashMap<>();
                if (json.has("files")) {
                    JSONArray sfArr = json.getJSONArray("files");
                    for (int i = 0; i < sfArr.length(); ++i) {
                        JSONObject sfObj = sfArr.getJSONObject(i);
                        DFSFileInfo sf = parseDFSFileInfoJSONObj(sfObj);
                        if (sf == null) continue;

                        // Files are keyed by their hash, and the first file listed with a given
                        // hash wins.
                        if (!serverFiles.containsKey(sf.hash))
                            serverFiles.put(sf.hash, sf);
                    }
                }

                if (json.has("urls")) {
                    JSONArray sURLArr = json.getJSONArray("urls");
                    for (int i = 0; i < sURLArr.length(); ++i) {
                        JSONObject fuObj = sURLArr.getJSONObject(i);
                        DFSFileUrl furl = parseURLObj(fuObj);
                        if (furl == null)
                            continue;
                        // A URL is attached to the file whose hash equals the URL's hostHash; URLs
                        // with no such file are dropped.
                        DFSFileInfo sf = serverFiles.get(furl.hostHash);
                        if (sf == null)
                            continue;

                        if (sf.urlsByHash.containsKey(furl.hash) == false)
                            sf.urlsByHash.put(furl.hash, new ArrayList<DFSFileUrl>());

                        ArrayList<DFSFileUrl> sfUrls = sf.urlsByHash.get(furl.hash);
                        sfUrls.add(furl);
                    }
                }

                JSONObject rets = json.getJSONObject("rets");
                for (BatchLoadTask task : processed_tasks) {
                    // Results are keyed by the exact normalized URL that was sent. A task with no
                    // entry keeps status -1.
                    if (rets.has(task.url)) {
                        JSONObject ret_obj = rets.getJSONObject(task.url);
                        if (ret_obj.has("status"))
                            task.status = ret_obj.getInt("status");
                        if (ret_obj.has("hostHash")) {
                            task.hostHash = ret_obj.getString("hostHash").toLowerCase(Locale.ROOT);
                            // The file info is chosen by the returned hostHash. It stays null when
                            // no listed file has that hash, and the status 2 path then returns
                            // false.
                            task.fileInfo = serverFiles.get(task.hostHash);
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse failure marks every task in this round -2; those tasks are already
                // done, so their waiters stop.
                for (int id : task_ids) {
                    BatchLoadTask task = mBatchLoadList.get(id);
                    if (task != null)
                        task.status = -2;
                }
            }
        }
    }

    /**
     * Needs both a "file" object and a "urls" array and returns null otherwise. A URL that fails
     * to parse is skipped rather than failing the whole file.
     */
    private DFSFileInfo parseDFSFileInfo(JSONObject response) {
        try {
            if (!response.has("file"))
                return null;

            JSONObject file = response.getJSONObject("file");
            DFSFileInfo sf = parseDFSFileInfoJSONObj(file);
            if (sf == null)
                return null;

            if (!response.has("urls"))
                return null;

            JSONArray fileUrls = response.getJSONArray("urls");
            for (int i = 0; i < fileUrls.length(); ++i) {
                try {
                    JSONObject fuObj = fileUrls.getJSONObject(i);
                    parseDFSFileURLs(sf, fuObj);
                } catch (Exception e) {
                }
            }

            return sf;
        } catch (JSONException e) {
        }

        return null;
    }

    /**
     * All seven fields are required, and a missing one returns null. The three hashes are
     * lowercased and trimmed, so the later comparisons and map lookups can use them as given.
     */
    private DFSFileInfo parseDFSFileInfoJSONObj(JSONObject json_rsp) {
        DFSFileInfo dfsFile = new DFSFileInfo();
        try {
            dfsFile.type = json_rsp.getInt("type");
            dfsFile.chunks = json_rsp.getInt("chunks");
            dfsFile.size = json_rsp.getLong("size");
            dfsFile.path = json_rsp.getString("path");
            dfsFile.hash = json_rsp.getString("hash").toLowerCase(Locale.ROOT).trim();
            dfsFile.hostHash = json_rsp.getString("hostHash").toLowerCase(Locale.ROOT).trim();
            dfsFile.fastHash = json_rsp.getString("fastHash").toLowerCase(Locale.ROOT).trim();
            return dfsFile;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Keeps a URL only when its hostHash equals the file's hash, ignoring case, and files it under
     * the URL's chunk hash. It returns 1 when added and -1 otherwise.
     */
    private int parseDFSFileURLs(DFSFileInfo sf, JSONObject json_url) {
        try {
            DFSFileUrl furl = parseURLObj(json_url);
            if (furl == null)
                return -1;

            String host_hash = json_url.getString("hostHash");
            if (host_hash.compareToIgnoreCase(sf.hash) != 0)
                return -1;

            if (sf.urlsByHash.containsKey(furl.hash) == false)
                sf.urlsByHash.put(furl.hash, new ArrayList<DFSFileUrl>());

            ArrayList<DFSFileUrl> sfUrls = sf.urlsByHash.get(furl.hash);
            sfUrls.add(furl);
        } catch (Exception e) {
            return -1;
        }

        return 1;
    }

    /**
     * Interprets the single-call reply: status 2 downloads and unpacks a package, and status 3
     * registers a streamed file. Every other status, and any exception, returns false.
     */
    private boolean parseSingleRemoteLoadFile(String uri, LoadCallback callback, String cache_uri, String response) {
        try {
            JSONObject json = new JSONObject(response);
            int http_status = json.getInt("status");
            if (http_status == 2) {
                DFSFileInfo sf = parseDFSFileInfo(json);
                if (sf != null) {
                    if (DownloadAndCacheDFSFiles(cache_uri, sf)) {
                        CachedFileInfo localFile = mCachedFiles.get(uri);
                        if (localFile != null) {
                            localFile.lastAccess = System.currentTimeMillis();
                            if (callback != null) callback.onResourceLoaded(uri, localFile);
                            return true;
                        }
                    }
                }
            } else if (http_status == 3) {
                CachedFileInfo localFile = parseStreamedFile(uri, json);
                if (localFile != null) {
                    if (callback != null) callback.onStreamedFileLoaded(uri, localFile);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a streamed entry from the reply's "file" object, returning null when that object is
     * missing or incomplete or its type is not 1.
     */
    private CachedFileInfo parseStreamedFile(String uri, JSONObject json) {
        if (!json.has("file"))
            return null;

        DFSFileInfo sf = null;
        try {
            sf = parseDFSFileInfoJSONObj(json.getJSONObject("file"));
        } catch (JSONException e) {
            return null;
        }

        if (sf == null)
            return null;

        return makeDistributeFileCacheInfo(uri, sf);
    }

    /**
     * All ten fields are required, and any missing or mistyped one returns null; the decrypt key
     * is read from "dekey".
     */
    private DFSFileUrl parseURLObj(JSONObject jsonURL) {
        try {
            DFSFileUrl furl = new DFSFileUrl();
            furl.type = jsonURL.getInt("type");
            furl.hash = jsonURL.getString("hash").toLowerCase(Locale.ROOT).trim();
            furl.hostHash = jsonURL.getString("hostHash").toLowerCase(Locale.ROOT).trim();
            furl.downType = jsonURL.getInt("downType");
            furl.offset = jsonURL.getLong("offset");
            furl.index = jsonURL.getInt("index");
            furl.total = jsonURL.getInt("total");
            furl.length = jsonURL.getInt("length");
            furl.decryptKey = jsonURL.getString("dekey");
            furl.url = jsonURL.getString("url");

            return furl;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the newest cached pack for the name into the map and returns how many entries it
     * registered, or 0 when no pack is on disk.
     */
    public int tryPrecachePackage(String app_package_name) {
        int packages = 0;
        File packed_file = tryRetrieveCachedPack(app_package_name);
        if (packed_file != null)
            packages = loadPackedZipToCache(packed_file.getAbsolutePath(), Bumper.getPackHostHash(packed_file));
        return packages;
    }

    /**
     * Returns the most recently modified file whose lowercased name starts with the given name
     * plus ".zip", or null. For "app", both "app.zip.ab" and "app.zip.cd" match and the newer one
     * wins; on equal times, the first one listed is kept.
     */
    private File tryRetrieveCachedPack(String app_package_name) {
        String cached_path = getDistributedFilesCacheDir();
        File cached_dir = new File(cached_path);
        if (!cached_dir.exists())
            return null;

        File[] candidate_packages = cached_dir.listFiles((dir, name) -> {
            return name.toLowerCase().startsWith(app_package_name + ".zip");
        });

        File packed_file = null;
        if (candidate_packages != null && candidate_packages.length != 0) {
            long latest_version = 0;

            for (File candidate_package : candidate_packages) {
                // The null check makes the first candidate win even when its modification time is
                // 0.
                if (packed_file == null || candidate_package.lastModified() > latest_version) {
                    latest_version = candidate_package.lastModified();
                    packed_file = candidate_package;
                }
            }
        }

        return packed_file;
    }

    /**
     * Type-1 entries with a stream source are sent whole or as a single byte range. Type-3 entries
     * stream their zip entry. Everything else gives a 404.
     */
    private Response responseWithCacheInfo(IHTTPSession session, String uri, CachedFileInfo localFile) {
        if (localFile.type == 1) {
            long max_offset = localFile.size;
            if (localFile.streamSource != null) {
                Map<String, String> headers = session.getHeaders();
                if (headers.containsKey("range") == false) {
                    Response resource = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(localFile.path), new RangedFileStream(localFile.streamSource, 0, max_offset), max_offset);
                    resource.addHeader("Accept-Ranges", "bytes");
                    resource.addHeader("Access-Control-Allow-Origin", "*");
                    return resource;
                } else {
                    // With a size of 1000: "bytes=0-99" serves offsets 0 to 100 as 100 bytes;
                    // "bytes=500-" serves 500 to 1000; "bytes=-200" serves 800 to 1000;
                    // "bytes=0-1000" sets the end to 1001 and gets a 416.
                    String range = headers.get("range").trim().toLowerCase();
                    if (range.startsWith("bytes=") == false) {
                        return response416(session);
                    }

                    String[] rangeGroups = Bumper.split(range.substring(6), ',');
                    if (rangeGroups.length > 1)//don't support multiple range request.
                        return response416(session);

                    // The parsed end offset is exclusive, one past the inclusive last byte in the
                    // header; Content-Range subtracts the 1 again.
                    String[] rangeItems = Bumper.split(rangeGroups[0], '-');
                    long offset = 0;
                    long eof_offset = max_offset;
                    if (rangeItems.length > 1 && rangeItems[1].trim().length() > 0)
                        eof_offset = Long.parseLong(rangeItems[1].trim()) + 1;
                    if (rangeItems.length > 0 && rangeItems[0].trim().length() > 0)
                        offset = Long.parseLong(rangeItems[0].trim());
                    else if (rangeItems.length > 1 && rangeItems[1].trim().length() > 0) { // "-N": the last N bytes
                        offset = Math.max(0, max_offset - Long.parseLong(rangeItems[1].trim()));
                        eof_offset = max_offset;
                    }
                    // An offset at or past the size, such as "bytes=1000-" on a 1000-byte file,
                    // gets a 416.
                    if (offset < 0 || offset >= localFile.size)
                        return response416(session);
                    if (eof_offset < 0 || eof_offset > localFile.size)
                        return response416(session);

                    Response resource = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, getMimeTypeForFile(localFile.path), new RangedFileStream(localFile.streamSource, offset, eof_offset), (eof_offset - offset));
                    // The total after the slash comes from the stream source rather than from the
                    // entry's recorded size.
                    resource.addHeader("Content-Range", "bytes " + offset + "-" + (eof_offset - 1) + "/" + localFile.streamSource.getTotalSize());
                    resource.addHeader("Access-Control-Allow-Origin", "*");
                    return resource;
                }
            }

        } else if (localFile.type == 3) {
            if (localFile.zipEntry != null && localFile.zipFile != null) {
                try {
                    InputStream is = localFile.zipFile.getInputStream(localFile.zipEntry);
                    if (is == null) return response404(session, uri);

                    // The declared length is the size recorded from the metafile, which the
                    // entry's stream is expected to match.
                    Response resource = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(localFile.path), is, localFile.size);
                    resource.addHeader("Access-Control-Allow-Origin", "*");
                    return resource;
                } catch (IOException e) {
                }
                // Reached only when opening the zip entry throws.
                Response resource = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "<h1>Internal Server Error</h1>");
                resource.addHeader("Access-Control-Allow-Origin", "*");
                return resource;
            }
        }
        return response404(session, null);
    }

    /**
     * Serves a cached entry to the WebView with a MIME type guessed from the path and "UTF-8" as
     * the declared encoding. It returns null so the WebView loads normally when the entry is not
     * cached.
     */
    private WebResourceResponse tryInterceptRequestFromCache(WebView view, WebResourceRequest request, String path) {
        InputStream is = GetURICachedStream(path);
        if (is == null) return null;

        String mime = getMimeTypeForFile(path);

        return new WebResourceResponse(mime, "UTF-8", is);
    }

    /**
     * The FileInputStream is opened before the response is built, so a missing file throws instead
     * of producing a response.
     */
    public static NanoHTTPD.Response response200File(NanoHTTPD.IHTTPSession session, File file) throws FileNotFoundException {
        NanoHTTPD.Response resource = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
        resource.addHeader("Access-Control-Allow-Origin", "*");
        return resource;
    }

    public static NanoHTTPD.Response response200PlainText(NanoHTTPD.IHTTPSession session, String text) {
        NanoHTTPD.Response resource = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", text);
        resource.addHeader("Access-Control-Allow-Origin", "*");
        return resource;
    }

    /**
     * The uri argument is concatenated as given into the HTML body, so a null argument prints
     * "null".
     */
    public static NanoHTTPD.Response response404(IHTTPSession session, String uri) {
        Response resource = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "<h1>Not Found</h1>The requested URL " + uri + " was not found on this server.");
        resource.addHeader("Access-Control-Allow-Origin", "*");
        return resource;
    }

    public static NanoHTTPD.Response response416(IHTTPSession session) {
        Response resource = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", "<h1>Range Not Satisfiable</h1>");
        resource.addHeader("Access-Control-Allow-Origin", "*");
        return resource;
    }

    public static NanoHTTPD.Response response500(IHTTPSession session) {
        NanoHTTPD.Response resource = newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/html", "<h1>Internal Server Error</h1>");
        resource.addHeader("Access-Control-Allow-Origin", "*");
        return resource;
    }

    /**
     * A value of 0 or less removes the merge wait; once no batch is in flight, later non-file
     * loads then take the single-call path.
     */
    public void setBatchRemoteLoadInMills(int wait_in_mills) {
        mBatchMergeWaitMills = wait_in_mills;
    }

    public void setFileVersions(DistributeFileVersions fileVersions) {
        mFileVersions = fileVersions;
    }

    public void setMaxCacheSize(int max_cache_size) {
        this.mMaxCacheSize = max_cache_size;
    }

    public void setMaxChunksCacheSize(long max_cache_size) {
        this.mMaxChunksCacheSize = max_cache_size;
    }

    /**
     * Adds or replaces one "source|target" rule in the current map, keyed by the lowercased
     * source. It returns false for a blank rule or one without '|'.
     */
    public boolean setRewriteRule(String rewrite_rule) {
        rewrite_rule = rewrite_rule.trim();
        if (rewrite_rule.length() < 1)
            return false;

        String[] rules = Bumper.split(rewrite_rule, '|');
        if (rules.length < 2)
            return false;

        mRewriteURIs.put(rules[0].toLowerCase(Locale.ROOT), rules[1]);

        return true;
    }

    public void setShrinkCacheFilter(ShrinkCachesFilter s) {
        this.mShrinkCacheFilter = s;
    }

    public void setMaxPackagesCacheSize(long maxPackagesCacheSize) {
        this.mMaxPackagesCacheSize = maxPackagesCacheSize;
    }

    /**
     * When the summed cached size reaches the limit, it evicts in order of last access, aiming for
     * half the current total. With 200 MB cached and a 128 MB limit, the target is 100 MB. It
     * returns the remaining size.
     */
    public synchronized long shrinkCaches() {
        Collection<CachedFileInfo> fileInfos = mCachedFiles.values();
        long total_caches_size = 0;
        for (CachedFileInfo fi : fileInfos) {
            total_caches_size += fi.getCachedSize();
        }
        // The comparison is strict, so a total exactly equal to the limit still triggers a shrink.
        if (total_caches_size < mMaxCacheSize) return total_caches_size;

        ArrayList<CachedFileInfo> fileInfoList = new ArrayList<>(fileInfos);
        Collections.sort(fileInfoList, new Comparator<CachedFileInfo>() {
            @Override
            public int compare(CachedFileInfo lhs, CachedFileInfo rhs) {
                return Long.compare(lhs.lastAccess, rhs.lastAccess);
            }
        });

        HashSet<String> removes = new HashSet<>();
        final long initial_caches_size = total_caches_size;
        long shrink_size = total_caches_size / 2;
        HashSet<String> removed_pkgs = new HashSet<>();
        for (CachedFileInfo cfi : fileInfoList) {
            if (mShrinkCacheFilter != null && !mShrinkCacheFilter.couldShrink(cfi))
                continue;

            if (cfi.type == 3) {
                // Once one entry of a package has gone, every later entry with the same host hash
                // goes too, even below the target, so a pack is not left half-registered.
                if (removed_pkgs.contains(cfi.hostHash)) {
                    removes.add(cfi.path);
                    total_caches_size -= cfi.getCachedSize();
                } else if (total_caches_size > shrink_size) {
                    removes.add(cfi.path);
                    total_caches_size -= cfi.getCachedSize();
                    removed_pkgs.add(cfi.hostHash);
                }
            } else if (cfi.type == 1) {
                if (cfi.streamSource == null)
                    removes.add(cfi.path);
                else {
                    // A stream source trims its own chunks and returns the updated total; an entry
                    // is dropped only when its source ends up empty or is missing.
                    total_caches_size = cfi.streamSource.shrink(total_caches_size, shrink_size);
                    if (cfi.streamSource.isEmpty()) {
                        removes.add(cfi.path);
                    }
                }
            } else if (total_caches_size > shrink_size) {
                removes.add(cfi.path);
                total_caches_size -= cfi.getCachedSize();
            }
        }

        if (removes.size() > 0) {
            for (String path : removes) {
                if (path.length() > 7 && path.charAt("file".length()) == ':' && path.substring(0, "file://".length()).equalsIgnoreCase("file://")) {
                    String new_path = "files/" + path.substring("file://".length());
                    mCachedFiles.remove(new_path);
                } else
                    mCachedFiles.remove(path);
            }
        }

        // Garbage collection is requested only when something was removed or trimmed, so dropped
        // buffers and zip handles can be reclaimed.
        if (total_caches_size != initial_caches_size || removes.size() > 0)
            System.gc();
        return total_caches_size;
    }

    /**
     * Serves requests under "handlers/<name>/"; the returned response is sent unchanged.
     */
    public interface RequestHandlerCallback {
        Response serve(DistributedFileServer fileServer, IHTTPSession session);
    }

    /**
     * couldDelete can veto deleting a package file in PurgePackagesCaches, and couldShrink can
     * exempt an in-memory entry in shrinkCaches.
     */
    public interface ShrinkCachesFilter {
        boolean couldDelete(File file);

        boolean couldShrink(CachedFileInfo fi);
    }

    /**
     * Per-host state for WebView interception. blockedPrefixes stays null until the first request
     * fetches metacache.txt, and lock serializes that fetch.
     */
    private static class InterceptHost {
        public final Object lock = new Object();
        public String host;
        public String[] blockedPrefixes;
    }

    /**
     * A cached entry: type 1 streams through streamSource, and type 3 reads its entry from
     * zipFile. lastAccess starts at creation time and is refreshed on each hit.
     */
    public static class CachedFileInfo {
        public int type;
        public long size;
        public String hash;
        public String hostHash;
        public String path;

        public RangedFileStream.StreamSource streamSource;

        public ZipFile zipFile;
        public ZipEntry zipEntry;

        public long lastAccess = System.currentTimeMillis();

        /**
         * Opens a new stream on every call, returning null for other types or when the backing
         * source or zip is missing.
         */
        public InputStream openStream() {
            if (type == 1) {
                if (streamSource != null)
                    return new RangedFileStream(streamSource, 0, size);
            } else if (type == 3) {
                try {
                    if (zipEntry != null && zipFile != null)
                        return zipFile.getInputStream(zipEntry);
                } catch (IOException e) {
                }
            }
            return null;
        }

        /**
         * Type 1 counts the chunk bytes its source holds, type 3 counts the entry's compressed
         * size, and any other type counts size. A type 1 or 3 entry without its backing object
         * counts 0.
         */
        public long getCachedSize() {
            if (type == 1) {
                if (streamSource != null) return streamSource.getCachedSize();
            } else if (type == 3) {
                if (zipEntry != null) return zipEntry.getCompressedSize();
            } else {
                return size;
            }
            return 0;
        }
    }

    /**
     * One failed chunk. reported marks that it was sent, and it remains in the list for
     * de-duplication until the list is cleared.
     */
    private static class FailedChunk {
        public String fileHash;
        public String hostHash;
        public int chunkIndex;
        public boolean reported = false;
    }

    /**
     * A file description from the server. urlsByHash groups download URLs by chunk hash.
     */
    public static class DFSFileInfo {
        public int type;
        public String path;

        public long size;
        public String hash;
        public String fastHash;
        public String hostHash;

        public int chunks;

        public HashMap<String, ArrayList<DFSFileUrl>> urlsByHash = new HashMap<>();
    }

    /**
     * One download location for a chunk: its index, byte offset and length, plus the download type
     * and decrypt key that the chunk request receives.
     */
    public static class DFSFileUrl {
        public int type;

        public String hash;
        public String hostHash;
        public int downType;

        public String url;
        public long offset;
        public int index;
        public int total;
        public int length;
        public String decryptKey;
    }

    /**
     * One URL waiting in a batch. done is set by the thread that sent it, and status stays 0 until
     * then, becomes -1 or -2 on failure, or takes the server's value.
     */
    private static class BatchLoadTask {
        public int taskId;
        public boolean done = false;
        public int status = 0;
        public String hostHash;
        public String url;
        public DFSFileInfo fileInfo = null;

        BatchLoadTask(int tid) {
            taskId = tid;
        }
    }

    /**
     * Called by RemoteLoad when a load succeeds, for either a cached resource or a streamed file.
     */
    private interface LoadCallback {
        void onResourceLoaded(String uri, CachedFileInfo localFile);

        void onStreamedFileLoaded(String uri, CachedFileInfo localFile);
    }

    /**
     * Lock shared by every load of one cache key. loadRequested is set after the first attempt so
     * later misses try the local pack first.
     */
    private static class PendingRequest {
        public final Object lock = new Object();
        public boolean loadRequested = false;
    }


}
