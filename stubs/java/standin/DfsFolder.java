// Stand-in for the vendor's distributed file system (DFS), part of the backend stand-in: answers the
// DFS file-info calls from the files in a folder and serves their chunks with HTTP Range. Folder and
// file names are matched without case, as the client sends every uri in lower case.
package standin;

import com.galsaren.app.Bumper;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A request "pkg/some/file" is answered with the pack of folder root/pkg: pkg.zip (type 2, status 2,
 * path "zip://pkg.zip"), built into root/.packs/pkg.zip with the folder's files stored under their
 * uris and a "metafile.dfs" of lines "3|hash|compressedSize|size|uri". A request "file://some/path" is
 * answered with the file root/some/path streamed (type 1, status 3, path "file://some/path"). Each
 * file is cut in 64 KiB chunks whose urls are baseUrl + "dfs/" + the file's path under root, fetched
 * with HTTP Range (downType 1). Each folder and file of a requested path is found whatever the case of
 * its name on disk (an exact match first); packs and chunk urls carry the names as they are on disk.
 * A file is indexed the first time it is asked for; later changes to it are not seen (its chunks then
 * fail their hashes).
 */
public class DfsFolder {
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final long ZIP_TIME = 946684800000L;
    private final File mRoot;
    private final String mBaseUrl;
    private final HashMap<String, Indexed> mIndexed = new HashMap<>();

    private static class Indexed {
        int status;
        String hash;
        JSONObject file;
        JSONArray urls;
    }

    public DfsFolder(File root, String baseUrl) {
        mRoot = root;
        mBaseUrl = baseUrl;
    }

    /** The answer to RemoteCall(1018, uri + failed-chunk report). */
    public String fileInfo(String body) {
        try {
            Indexed f = index(stripReport(body));
            if (f == null)
                return new JSONObject().put("status", -1).toString();
            return new JSONObject().put("status", f.status).put("file", f.file).put("urls", f.urls).toString();
        } catch (IOException | JSONException e) {
            return "{\"status\":-2}";
        }
    }

    /** The answer to RemoteCall(1025, "uri,uri,..." + failed-chunk report). */
    public String batchInfo(String body) {
        try {
            JSONArray files = new JSONArray();
            JSONArray urls = new JSONArray();
            JSONObject rets = new JSONObject();
            HashSet<String> listed = new HashSet<>();
            for (String uri : stripReport(body).split(",")) {
                Indexed f = index(uri);
                JSONObject ret = new JSONObject();
                if (f == null) {
                    ret.put("status", -1);
                } else {
                    ret.put("status", f.status).put("hostHash", f.hash);
                    if (listed.add(f.hash)) {
                        files.put(f.file);
                        for (int i = 0; i < f.urls.length(); ++i)
                            urls.put(f.urls.get(i));
                    }
                }
                rets.put(uri, ret);
            }
            return new JSONObject().put("status", 2).put("files", files).put("urls", urls).put("rets", rets).toString();
        } catch (IOException | JSONException e) {
            return "{\"status\":-2}";
        }
    }

    /** GET dfs/<file>: the file's bytes, honouring a Range header. */
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session, String file) {
        try {
            File f = find(file);
            if (!f.isFile() || !isInsideRoot(f))
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
            long length = f.length();
            String range = session.getHeaders().get("range");
            if (range == null)
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/octet-stream", new FileInputStream(f), length);

            // bytes=from-to or bytes=from-
            String[] bounds = range.trim().substring("bytes=".length()).split("-", -1);
            long from = Long.parseLong(bounds[0].trim());
            long to = bounds[1].trim().isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1].trim()), length - 1);
            if (from >= length || from > to) {
                NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                r.addHeader("Content-Range", "bytes */" + length);
                return r;
            }
            byte[] data = new byte[(int) (to - from + 1)];
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(from);
                raf.readFully(data);
            }
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.PARTIAL_CONTENT, "application/octet-stream", new ByteArrayInputStream(data), data.length);
            r.addHeader("Content-Range", "bytes " + from + "-" + to + "/" + length);
            return r;
        } catch (IOException | RuntimeException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private static String stripReport(String body) {
        int bar = body.indexOf('|');
        return (bar >= 0 ? body.substring(0, bar) : body).trim();
    }

    // The info of a uri's file or pack, or null when the folder has none.
    private synchronized Indexed index(String uri) throws IOException, JSONException {
        if (uri.startsWith("file://")) {
            String path = uri.substring("file://".length());
            Indexed f = mIndexed.get(uri);
            if (f == null) {
                File file = find(path);
                if (!file.isFile() || !isInsideRoot(file))
                    return null;
                f = indexFile(file, 1, 3, uri);
                mIndexed.put(uri, f);
            }
            return f;
        }

        int slash = uri.indexOf('/');
        String pkg = slash >= 0 ? uri.substring(0, slash) : uri;
        Indexed f = mIndexed.get(pkg);
        if (f == null) {
            File dir = find(pkg);
            if (pkg.isEmpty() || pkg.startsWith(".") || !dir.isDirectory() || !isInsideRoot(dir))
                return null;
            f = indexFile(buildPack(dir.getName(), dir), 2, 2, "zip://" + pkg + ".zip");
            mIndexed.put(pkg, f);
        }
        return f;
    }

    private Indexed indexFile(File file, int type, int status, String path) throws IOException, JSONException {
        Indexed f = new Indexed();
        f.status = status;
        f.hash = Bumper.getFileHash(file.getAbsolutePath());
        long size = file.length();
        int chunks = (int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE);
        f.file = new JSONObject().put("type", type).put("chunks", chunks).put("size", size).put("path", path)
                .put("hash", f.hash).put("hostHash", f.hash).put("fastHash", Bumper.calcFastHash(file.getAbsolutePath()));

        StringBuilder url = new StringBuilder(mBaseUrl).append("dfs");
        for (String part : mRoot.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/').split("/"))
            url.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        f.urls = new JSONArray();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < chunks; ++i) {
                byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, size - (long) i * CHUNK_SIZE)];
                raf.seek((long) i * CHUNK_SIZE);
                raf.readFully(chunk);
                f.urls.put(new JSONObject().put("type", 1).put("hash", toHex(digest().digest(chunk))).put("hostHash", f.hash)
                        .put("downType", 1).put("offset", (long) i * CHUNK_SIZE).put("index", i).put("total", chunks)
                        .put("length", chunk.length).put("dekey", "").put("url", url.toString()));
            }
        }
        return f;
    }

    // root/.packs/<pkg>.zip, the same bytes for the same files: entries in name order, one fixed time.
    private File buildPack(String pkg, File dir) throws IOException {
        List<String> names = new ArrayList<>();
        listFiles(dir, pkg, names);
        Collections.sort(names);
        File pack = new File(mRoot, ".packs/" + pkg + ".zip");
        pack.getParentFile().mkdirs();
        StringBuilder metafile = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            for (String name : names) {
                File file = new File(mRoot, name);
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(ZIP_TIME);
                zip.putNextEntry(entry);
                try (InputStream is = new FileInputStream(file)) {
                    is.transferTo(zip);
                }
                zip.closeEntry();
                metafile.append("3|").append(Bumper.getFileHash(file.getAbsolutePath())).append('|').append(entry.getCompressedSize()).append('|')
                        .append(file.length()).append('|').append(name).append('\n');
            }
            ZipEntry meta = new ZipEntry("metafile.dfs");
            meta.setTime(ZIP_TIME);
            zip.putNextEntry(meta);
            zip.write(metafile.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return pack;
    }

    private static void listFiles(File dir, String prefix, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                listFiles(file, prefix + "/" + file.getName(), names);
            else
                names.add(prefix + "/" + file.getName());
        }
    }

    // root/path, each part found by its name whatever its case on disk; a part that none matches stays as given.
    private File find(String path) {
        File file = mRoot;
        for (String part : path.split("/")) {
            File exact = new File(file, part);
            File[] found = exact.exists() ? null : file.listFiles((dir, name) -> name.equalsIgnoreCase(part));
            file = found != null && found.length > 0 ? found[0] : exact;
        }
        return file;
    }

    private boolean isInsideRoot(File file) throws IOException {
        return file.getCanonicalPath().startsWith(mRoot.getCanonicalPath() + File.separator);
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
