/*
 * Runs a job's file requests one after another on a single background task. For each file,
 * download walks the chunk groups in index order and gets each group's bytes through
 * HashChunkGroup.load. It writes them into the listener's temp file at the chunk's offset and
 * reports progress. It then checks the whole file's hash and hands the temp file to the listener
 * to commit. Each file ends in either onCompleted or onFailed with a negative code, and a failed
 * file's temp file is deleted.
 */
package com.galsaren.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Downloads the chunks of each requested file in the background: each chunk from the chunks cache
 * or from its alternatives in turn, checked against its hash and written at its offset into the
 * listener's temp file; the whole file is checked against the request's hash before it is committed.
 */
public class DownloadJob {
    public static class DownloadEntry {
        public String filePath;
    }

    public static class DownloadRequest extends DownloadEntry {
        public long size;
        public String hash;
        public int type;
        /**
         * Keyed by chunk index; download copies it into a TreeMap so chunks are written in
         * ascending index order.
         */
        public final HashMap<Integer, HashChunkGroup> chunkGroups = new HashMap<>();
    }

    public interface DownloadListener {
        void onProgress(DownloadEntry entry, long downloaded, long total, long datarate);

        void onFailed(DownloadEntry entry, int errorCode);

        void onCompleted(DownloadEntry entry);

        String getTempFilePath(DownloadEntry entry);

        boolean commitTempFile(DownloadEntry entry, String tempFile);

        void onChunkFailed(DownloadRequest request, HashChunkGroup.ChunkRequest chunk, int index);
    }

    private final List<DownloadRequest> mRequests;
    private String mChunksCacheDir = null;

    public DownloadJob(int id, List<DownloadRequest> requests) {
        mRequests = new ArrayList<>(requests);
    }

    public void setChunksCacheDir(String dir) {
        mChunksCacheDir = dir;
    }

    public void start(DownloadListener listener) {
        // Listener calls come from the executor's thread, not the caller's. A runtime failure in
        // one file becomes -4, and the loop goes on to the next file.
        BackgroundExecutor.executor.execute(() -> {
            for (DownloadRequest request : mRequests) {
                int result;
                try {
                    result = download(request, listener);
                } catch (RuntimeException e) {
                    result = -4;
                }
                if (result == 0)
                    listener.onCompleted(request);
                else
                    listener.onFailed(request, result);
            }
        });
    }

    // 0 when committed; -1 a chunk no alternative serves, -2 the file's hash differs, -3 the commit
    // failed, -4 the temp file can't be written.
    private int download(DownloadRequest request, DownloadListener listener) {
        String temp = listener.getTempFilePath(request);
        File tempFile = new File(temp);
        long started = System.currentTimeMillis();
        long downloaded = 0;
        try (RandomAccessFile out = new RandomAccessFile(tempFile, "rw")) {
            // Pre-sizes the temp file to the full file size so each chunk can be written by
            // seeking to its offset.
            out.setLength(request.size);
            for (HashChunkGroup group : new TreeMap<>(request.chunkGroups).values()) {
                byte[] data = group.load(mChunksCacheDir, request, listener);
                if (data == null) {
                    // Closes the file before deleting it; the try-with-resources close that
                    // follows has no further effect.
                    out.close();
                    tempFile.delete();
                    return -1;
                }
                // The first alternative's offset places the bytes, whichever alternative served
                // them.
                HashChunkGroup.ChunkRequest chunk = group.chunks.get(0);
                out.seek(chunk.offset);
                out.write(data);
                downloaded += data.length;
                long elapsed = System.currentTimeMillis() - started;
                // The rate is bytes per second since the start: 3,000,000 bytes after 1,500 ms
                // gives 2,000,000. Within the first millisecond, the byte count itself is sent.
                listener.onProgress(request, downloaded, request.size, elapsed > 0 ? downloaded * 1000 / elapsed : downloaded);
            }
        } catch (IOException e) {
            tempFile.delete();
            return -4;
        }

        // A request with no hash also fails here, with -2.
        if (request.hash == null || !request.hash.equalsIgnoreCase(Bumper.getFileHash(temp))) {
            tempFile.delete();
            return -2;
        }
        if (!listener.commitTempFile(request, temp)) {
            tempFile.delete();
            return -3;
        }
        return 0;
    }
}
