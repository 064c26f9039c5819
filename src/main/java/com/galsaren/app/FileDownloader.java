package com.galsaren.app;

/**
 * OUTLINE: MemoryDownloader's twin that writes to a file.
 */
public final class FileDownloader {
    public interface Events {
        void onFailed(int tag, int errorCode, String errorMessage);

        void onSuccess(int tag);

        int onProgress(int tag, long total, long downloaded, long speed);
    }

    public static boolean Download(String url, String filePath, int tag, boolean compressed, Events events) { throw new UnsupportedOperationException(); }
}
