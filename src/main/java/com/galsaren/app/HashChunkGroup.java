package com.galsaren.app;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The alternatives for one chunk index of a file: each names where the chunk's bytes can be had
 * and the hash they must have. A chunk is fetched once and then kept in the chunks cache dir under
 * its hash.
 */
public class HashChunkGroup {
    final String fileHash;
    final ArrayList<ChunkRequest> chunks = new ArrayList<>();

    public HashChunkGroup(String fileHash) {
        this.fileHash = fileHash;
    }

    public void addChunk(ChunkRequest chunk) {
        chunks.add(chunk);
    }

    /**
     * The chunk's bytes from the cache, else from each alternative in turn (each one that fails goes to
     * the listener's onChunkFailed, when there is a listener); null when none serves.
     */
    byte[] load(String chunksDir, DownloadJob.DownloadRequest request, DownloadJob.DownloadListener listener) {
        // Every alternative's cached copy is tried before any network fetch. Cache misses are not
        // reported to the listener; only failed downloads are.
        for (ChunkRequest chunk : chunks) {
            byte[] data = readCached(chunksDir, chunk);
            if (data != null)
                return data;
        }
        for (ChunkRequest chunk : chunks) {
            byte[] data = download(chunksDir, chunk);
            if (data != null)
                return data;
            if (listener != null)
                listener.onChunkFailed(request, chunk, chunk.index);
        }
        return null;
    }

    private static byte[] readCached(String chunksDir, ChunkRequest chunk) {
        File file = new File(chunksDir, chunk.hash);
        // The size check comes first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != chunk.length)
            return null;
        if (!chunk.hash.equalsIgnoreCase(Bumper.getFileHash(file.getAbsolutePath())))
            return null;
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[chunk.length];
            f.readFully(data);
            // The modified time now records the last read, not the last write.
            file.setLastModified(System.currentTimeMillis());
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    // The bytes as fetched: a decrypt key with no method for it leaves them as they are.
    private static byte[] download(String chunksDir, ChunkRequest chunk) {
        HttpURLConnection conn = null;
        File part = null;
        try {
            conn = (HttpURLConnection) new URL(chunk.url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            // Without Range, the whole response must be exactly length bytes. A 200 reply to a
            // Range request passes only if the whole resource happens to be that long.
            if (chunk.downType == 1)
                conn.setRequestProperty("Range", "bytes=" + chunk.offset + "-" + (chunk.offset + chunk.length - 1));
            int code = conn.getResponseCode();
            if (code != 200 && code != 206)
                return null;
            ByteArrayOutputStream os = new ByteArrayOutputStream(chunk.length);
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[16 * 1024];
                int n;
                // Reading stops once more than length bytes are collected, so an oversized body is
                // cut short and then rejected below.
                while ((n = is.read(buf)) > 0 && os.size() <= chunk.length)
                    os.write(buf, 0, n);
            }
            byte[] data = os.toByteArray();
            if (data.length != chunk.length)
                return null;

            new File(chunksDir).mkdirs();
            // Bytes go to a unique .part file first and are renamed under the hash only after it
            // matches. A file named by a hash therefore holds that hash's bytes. If the rename
            // fails, the data is still returned and the .part is deleted in finally.
            part = File.createTempFile(chunk.hash, ".part", new File(chunksDir));
            try (FileOutputStream fos = new FileOutputStream(part)) {
                fos.write(data);
            }
            if (!chunk.hash.equalsIgnoreCase(Bumper.getFileHash(part.getAbsolutePath())))
                return null;
            if (part.renameTo(new File(chunksDir, chunk.hash)))
                part = null;
            return data;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (part != null)
                part.delete();
            if (conn != null)
                conn.disconnect();
        }
    }

    public static class ChunkRequest {
        public String hash;
        public String hostHash;
        public int index;
        public long offset;
        /**
         * Chunks are held whole in a byte array, so a length must fit in an int.
         */
        public int length;
        public String decryptKey;
        int downType;
        String url;

        /** 1: the chunk is bytes [offset, offset + length) of url, fetched with HTTP Range; else url is the chunk. */
        public void setDownType(int downType) {
            this.downType = downType;
        }

        /** A url relative to the local server is made absolute against localURLBase. */
        public void setUrl(String url, String localURLBase) {
            // Leading slashes are stripped before the url is appended. For example, "//a/b"
            // becomes localURLBase + "a/b".
            if (Uri.parse(url).getScheme() == null && localURLBase != null) {
                while (url.startsWith("/"))
                    url = url.substring(1);
                url = localURLBase + url;
            }
            this.url = url;
        }
    }
}
