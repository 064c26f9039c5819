package com.galsaren.app;

import java.util.HashMap;
import java.util.List;

/**
 * OUTLINE: downloads the chunks of each requested file.
 */
public class DownloadJob {
    public static class DownloadEntry {
        public String filePath;
    }

    public static class DownloadRequest extends DownloadEntry {
        public long size;
        public String hash;
        public int type;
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

    public DownloadJob(int id, List<DownloadRequest> requests) { throw new UnsupportedOperationException(); }
    public void setChunksCacheDir(String dir) { throw new UnsupportedOperationException(); }
    public void start(DownloadListener listener) { throw new UnsupportedOperationException(); }
}
