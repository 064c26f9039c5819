/*
 * Performs one HTTP request with HttpURLConnection and reports each stage to a ResponseHandler.
 * The request runs either on the calling thread or on a shared cached thread pool. The caller
 * builds an instance with the method, URL, an optional body and a handler, may change the two
 * timeouts (8 seconds each by default), and then calls start. run opens the connection and sends
 * the body or connects. It then reads the status and streams the response to onData in 16 KiB
 * reads. The connection is disconnected on every path out of run.
 */
package com.galsaren.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request on HttpURLConnection whose stages go to a ResponseHandler, and the shared
 * executor for background work.
 */
public class BackgroundExecutor {
    /**
     * A cached pool creates threads as they are needed and reuses idle ones. Bumper also uses it
     * for its own background tasks.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ResponseHandler {
        void onError(HttpURLConnection conn, int code, String msg);

        void onConnected(HttpURLConnection conn);

        /**
         * Returning false skips the body; after that no further handler method is called.
         */
        boolean onResponse(HttpURLConnection conn, int code);

        /**
         * total counts all bytes read so far, including this read. content is the reused read
         * buffer: only its first length bytes are valid, and the next read overwrites them, so a
         * handler must copy what it keeps.
         */
        boolean onData(HttpURLConnection conn, long total, byte[] content, int length);

        void onFinish(HttpURLConnection conn, int code, String msg);
    }

    private final String mMethod;
    private final String mUrl;
    private final byte[] mBody;
    private final ResponseHandler mHandler;
    /**
     * Both values are in milliseconds and only take effect if they are set before start.
     */
    private int mConnectTimeout = 8000;
    private int mReadTimeout = 8000;

    public BackgroundExecutor(String method, String url, byte[] body, ResponseHandler handler) {
        mMethod = method;
        mUrl = url;
        mBody = body;
        mHandler = handler;
    }

    public void setConnectTimeout(int millis) {
        mConnectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        mReadTimeout = millis;
    }

    /**
     * With async true, run is queued on the pool and start returns at once. With false, start
     * blocks the caller until the request is over.
     */
    public void start(boolean async) {
        if (async)
            executor.execute(this::run);
        else
            run();
    }

    // onConnected, onResponse (false stops), onData per read (false stops), then onFinish; an HTTP
    // error status, a stop or a failure ends in onError instead.
    private void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            conn.setUseCaches(false);
            if (mBody != null) {
                conn.setDoOutput(true);
                // Fixed-length streaming sends the body's size as Content-Length. An empty array
                // still sends a zero-length body.
                conn.setFixedLengthStreamingMode(mBody.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(mBody);
                }
            } else {
                conn.connect();
            }
            mHandler.onConnected(conn);
            int code = conn.getResponseCode();
            // For statuses of 400 and above, the body is never read; the handler gets only the
            // code and the server's message.
            if (code >= 400) {
                mHandler.onError(conn, code, conn.getResponseMessage());
                return;
            }
            if (!mHandler.onResponse(conn, code))
                return;
            long total = 0;
            byte[] buf = new byte[16 * 1024];
            try (InputStream is = conn.getInputStream()) {
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = is.read(buf)) > 0) {
                    total += n;
                    if (!mHandler.onData(conn, total, buf, n)) {
                        // The code -2 tells the handler that the stop came from its own onData.
                        mHandler.onError(conn, -2, "stopped");
                        return;
                    }
                }
            }
            mHandler.onFinish(conn, code, conn.getResponseMessage());
        } catch (SocketTimeoutException e) {
            // A timeout is reported as 408, the HTTP Request Timeout status, so handlers can treat
            // it like a server-side timeout.
            mHandler.onError(conn, 408, e.getMessage());
        } catch (IOException | RuntimeException e) {
            // -1 covers every other I/O or runtime failure, including exceptions thrown by the
            // handler's own callbacks. conn is still null here when the URL could not be parsed.
            mHandler.onError(conn, -1, e.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
