package com.galsaren.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a URL into a file on a background executor and reports the outcome through Events;
 * MemoryDownloader's twin that writes to a file. A failed download leaves no file behind.
 */
public final class FileDownloader {
    public interface Events {
        void onFailed(int tag, int errorCode, String errorMessage);

        void onSuccess(int tag);

        int onProgress(int tag, long total, long downloaded, long speed);
    }

    // compressed: every caller passes false; there is no onUrlValid here for a HEAD probe to ask.
    public static boolean Download(String url, String filePath, int tag, boolean compressed, Events events) {
        File file = new File(filePath);
        // [0] = the open file, set once the response status is good
        OutputStream[] out = {null};
        // [0] = time of the last progress report, [1] = download start time
        long[] times = {System.currentTimeMillis(), System.currentTimeMillis()};
        BackgroundExecutor getExecutor = new BackgroundExecutor("GET", url, null, new BackgroundExecutor.ResponseHandler() {
            @Override
            public void onError(HttpURLConnection conn, int code, String msg) {
                // Only a file this download opened is deleted. A failure before onResponse leaves
                // any existing file at filePath untouched.
                discard(out, file);
                // Exceptions thrown by the listener are swallowed so they cannot disturb the
                // executor.
                try {
                    events.onFailed(tag, code, msg);
                } catch (Exception IGNORED) {
                }
            }

            @Override
            public void onConnected(HttpURLConnection conn) {
                // Both times are reset here, so the speed counts from the connection and not from
                // the Download call.
                times[0] = times[1] = System.currentTimeMillis();
                try {
                    // getContentLength is -1 when the server sends no length, and that -1 is
                    // passed on as total.
                    events.onProgress(tag, conn.getContentLength(), 0, 0);
                } catch (Exception IGNORED) {
                }
            }

            @Override
            public boolean onResponse(HttpURLConnection conn, int code) {
                try {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists())
                        parent.mkdirs();
                    out[0] = new FileOutputStream(file);
                    return true;
                } catch (Exception e) {
                    // returning false stops the executor without a report, so report here
                    onError(conn, -1, e.getMessage());
                    return false;
                }
            }

            @Override
            public boolean onData(HttpURLConnection conn, long total, byte[] content, int length) {
                try {
                    long now = System.currentTimeMillis();
                    // progress goes out at most once per 200 ms, with the average bytes per second
                    if (now - times[0] >= 200) {
                        long timeSpan = now - times[1];
                        // For example, 1,000,000 bytes after 2,500 ms gives 400,000 bytes per
                        // second. When timeSpan is 0, the byte count is reported.
                        long speed = total;
                        if (timeSpan > 0)
                            speed = (long) (speed / (timeSpan / 1000.0));
                        events.onProgress(tag, conn.getContentLength(), total, speed);
                        times[0] = now;
                    }
                } catch (Exception IGNORED) {
                }
                try {
                    out[0].write(content, 0, length);
                    return true;
                } catch (Exception IGNORED) {
                }
                // a failed write stops the executor, which then reports through onError
                return false;
            }

            @Override
            public void onFinish(HttpURLConnection conn, int code, String msg) {
                try {
                    out[0].close();
                    // Clearing the stream stops a later discard from deleting the finished file.
                    out[0] = null;
                } catch (Exception e) {
                    onError(conn, -1, e.getMessage());
                    return;
                }
                try {
                    events.onSuccess(tag);
                } catch (Exception IGNORED) {
                }
            }
        });
        getExecutor.start(true);
        return true;
    }

    /**
     * This is a no-op when the file was never opened or was already closed on success.
     */
    private static void discard(OutputStream[] out, File file) {
        if (out[0] == null)
            return;
        try {
            out[0].close();
        } catch (Exception IGNORED) {
        }
        out[0] = null;
        file.delete();
    }

    private FileDownloader() {
    }
}
