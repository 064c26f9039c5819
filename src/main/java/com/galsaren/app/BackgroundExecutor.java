package com.galsaren.app;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OUTLINE: one HTTP request on HttpURLConnection, and the shared background executor.
 */
public class BackgroundExecutor {
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ResponseHandler {
        void onError(HttpURLConnection conn, int code, String msg);

        void onConnected(HttpURLConnection conn);

        boolean onResponse(HttpURLConnection conn, int code);

        boolean onData(HttpURLConnection conn, long total, byte[] content, int length);

        void onFinish(HttpURLConnection conn, int code, String msg);
    }

    public BackgroundExecutor(String method, String url, byte[] body, ResponseHandler handler) { throw new UnsupportedOperationException(); }
    public void setConnectTimeout(int millis) { throw new UnsupportedOperationException(); }
    public void setReadTimeout(int millis) { throw new UnsupportedOperationException(); }
    public void start(boolean async) { throw new UnsupportedOperationException(); }
}
