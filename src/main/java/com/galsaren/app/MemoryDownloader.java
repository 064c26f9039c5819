/*
 * Fetches a URL fully into memory through BackgroundExecutor callbacks and reports the outcome to
 * a DownloadListener. Download either goes straight to a GET that asks onUrlValid when the
 * response arrives, or, when Compressed is true, first sends a HEAD request and starts that same
 * GET path only if onUrlValid accepts the probe. The GET path collects the body in a
 * ByteArrayOutputStream, sends throttled progress reports and hands the whole byte array to
 * onSuccess at the end. The Get overloads wrap this in a listener that accepts every URL and turns
 * the outcome into a code and a UTF-8 string.
 */
package com.galsaren.app;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public final class MemoryDownloader {

    /**
     * Every callback receives the caller's Tag unchanged. The result of onUrlValid picks the next
     * step: above zero continues the download, zero reports onNotModified, and below zero reports
     * onFailed.
     */
    public interface DownloadListener {
        int onUrlValid(int Tag, int Length, String FinalUrl);

        void onSuccess(int Tag, byte[] Content);

        void onNotModified(int Tag, int Code);

        void onFailed(int Tag, int ErrorCode, String ErrorMsg);

        int onProgress(int Tag, long Length, long Downloaded, long Speed);
    }

    public interface HttpGetResult {
        void onResult(int ErrorCode, String ErrorMsg);
    }

    /**
     * Same as the five-argument Get with Compressed false, so no HEAD probe is sent.
     */
    public static boolean Get(String Url, int ConnTimeout, int ReadTimeout, HttpGetResult Result) {
        return Get(Url, false, ConnTimeout, ReadTimeout, Result);
    }

    public static boolean Get(String Url, boolean Compressed, int ConnTimeout, int ReadTimeout, HttpGetResult Result) {
        // The adapter accepts every URL and ignores progress. Success is reported as code 200 with
        // the body decoded as UTF-8, and not-modified passes the HTTP code with a null message.
        return Download(Url, 0, Compressed, ConnTimeout, ReadTimeout, new DownloadListener() {
            @Override
            public int onUrlValid(int Tag, int Length, String FinalUrl) {
                return 1;
            }

            @Override
            public void onSuccess(int Tag, byte[] Content) {
                Result.onResult(200, new String(Content, StandardCharsets.UTF_8));
            }

            @Override
            public void onNotModified(int Tag, int ConnCode) {
                Result.onResult(ConnCode, null);
            }

            @Override
            public void onFailed(int Tag, int ErrorCode, String ErrorMsg) {
                Result.onResult(ErrorCode, ErrorMsg);
            }

            @Override
            public int onProgress(int Tag, long Length, long Downloaded, long Speed) {
                return 0;
            }
        });
    }

    /**
     * Uses 8000 for both the connect and the read timeout.
     */
    public static boolean Get(String Url, HttpGetResult Result) {
        return Get(Url, 8000, 8000, Result);
    }

    public static boolean Download(String Url, int Tag, boolean Compressed, DownloadListener Listener) {
        return Download(Url, Tag, Compressed, 8000, 8000, Listener);
    }

    /**
     * Returns true once a request has been started, and the outcome arrives only through Listener.
     * Compressed true probes with HEAD and then calls DownloadImpl with false, so onUrlValid is
     * not asked a second time. Compressed false calls DownloadImpl with true, so the GET response
     * itself is validated.
     */
    public static boolean Download(String Url, int Tag, boolean Compressed, int ConnTimeout, int ReadTimeout, DownloadListener Listener) {
        if (Compressed) {
            // Probe the URL with a HEAD request and download only if the listener accepts it
            BackgroundExecutor HeadExecutor = new BackgroundExecutor("HEAD", Url, null, new BackgroundExecutor.ResponseHandler() {
                @Override
                public void onError(HttpURLConnection Conn, int Code, String Msg) {
                    try {
                        Listener.onFailed(Tag, Code, Msg);
                    } catch (Exception IGNORED) {
                    }
                }

                @Override
                public void onConnected(HttpURLConnection Conn) {
                }

                @Override
                public boolean onResponse(HttpURLConnection Conn, int Code) {
                    return true;
                }

                @Override
                public boolean onData(HttpURLConnection Conn, long Total, byte[] Content, int Length) {
                    return Listener.onProgress(Tag, Length, Total, 0) >= 0;

                }

                @Override
                public void onFinish(HttpURLConnection Conn, int Code, String Msg) {
                    // The probe's Content-Length goes to onUrlValid, so the listener can decide
                    // before any body is fetched. It is -1 when the server sends no length.
                    int Length = Conn.getContentLength();
                    try {
                        int Result = Listener.onUrlValid(Tag, Length, Url);
                        if (Result > 0) {
                            if (!DownloadImpl(Url, Tag, false, ConnTimeout, ReadTimeout, Listener)) {
                                Listener.onFailed(Tag, Code, "");
                            }
                        } else if (Result == 0) {
                            Listener.onNotModified(Tag, Code);
                        } else {
                            // A rejection at the probe stage is reported as 601, unlike the 602
                            // used when a GET response is rejected.
                            Listener.onFailed(Tag, 601, "");
                        }
                    } catch (Exception IGNORED) {
                        // onUrlValid threw: fail with 603, as the GET's own check does
                        try {
                            Listener.onFailed(Tag, 603, "onURLValid exception");
                        } catch (Exception IGNORED2) {
                        }
                    }
                }
            });
            HeadExecutor.setConnectTimeout(ConnTimeout);
            HeadExecutor.setReadTimeout(ReadTimeout);
            HeadExecutor.start(true);
            return true;
        }
        return DownloadImpl(Url, Tag, true, ConnTimeout, ReadTimeout, Listener);
    }

    private static boolean DownloadImpl(String Url, int Tag, boolean Compressed, int ConnTimeout, int ReadTimeout, DownloadListener Listener) {
        // The buffer and Times are captured by the handler and shared by its callbacks. Times is
        // an array so the anonymous class can update the timestamps.
        ByteArrayOutputStream OS = new ByteArrayOutputStream();
        // [0] = time of the last progress report, [1] = download start time
        long[] Times = {System.currentTimeMillis(), System.currentTimeMillis()};
        BackgroundExecutor GetExecutor = new BackgroundExecutor("GET", Url, null, new BackgroundExecutor.ResponseHandler() {
            @Override
            public void onError(HttpURLConnection Conn, int Code, String Msg) {
                try {
                    Listener.onFailed(Tag, Code, Msg);
                } catch (Exception IGNORED) {
                }
            }

            @Override
            public void onConnected(HttpURLConnection Conn) {
                // Both timestamps restart at connection, so speed is measured from connect time
                // rather than from when DownloadImpl was called.
                Times[0] = Times[1] = System.currentTimeMillis();
                Listener.onProgress(Tag, Conn.getContentLength(), 0, 0);
            }

            @Override
            public boolean onResponse(HttpURLConnection Conn, int Code) {
                // With validation off, any response goes straight on to the body.
                if (!Compressed) {
                    return true;
                }
                int Length = Conn.getContentLength();
                int Result;
                int ErrorCode;
                try {
                    Result = Listener.onUrlValid(Tag, Length, Url);
                    ErrorCode = 602;
                } catch (Exception IGNORED) {
                    // An exception in onUrlValid fails the request once, with 603.
                    ErrorCode = 603;
                    Result = -1;
                }
                // Each rejected response notifies the listener once and then returns false to the
                // executor; only true lets the body be read.
                if (Result > 0) {
                    return true;
                } else if (Result == 0) {
                    try {
                        Listener.onNotModified(Tag, Code);
                    } catch (Exception IGNORED) {
                    }
                    return false;
                } else {
                    try {
                        Listener.onFailed(Tag, ErrorCode, "");
                    } catch (Exception IGNORED) {
                    }
                    return false;
                }
            }

            @Override
            public boolean onData(HttpURLConnection Conn, long Total, byte[] Content, int Length) {
                try {
                    long Now = System.currentTimeMillis();
                    // Progress is reported at most once per 200 ms. Speed is bytes per second over
                    // the whole download: 50000 bytes after 2500 ms gives 50000 / 2.5 = 20000.
                    // When no time has passed, Speed stays equal to Total.
                    if (Now - Times[0] >= 200) {
                        long TimeSpan = Now - Times[1];
                        long Speed = Total;
                        if (TimeSpan > 0) {
                            Speed = (long) (Speed / (TimeSpan / 1000.0));
                        }
                        Listener.onProgress(Tag, Conn.getContentLength(), Total, Speed);
                        Times[0] = Now;
                    }
                } catch (Exception IGNORED) {
                }
                // An exception from the listener in the progress step is swallowed, so the chunk
                // is still written; only a failed write returns false.
                try {
                    OS.write(Content, 0, Length);
                    return true;
                } catch (Exception IGNORED) {
                }
                return false;
            }

            @Override
            public void onFinish(HttpURLConnection Conn, int Code, String Msg) {
                try {
                    OS.flush();
                    // The whole body is delivered as one array. An exception thrown by onSuccess
                    // is swallowed, and the stream is closed either way.
                    Listener.onSuccess(Tag, OS.toByteArray());
                } catch (Exception IGNORED) {
                }
                try {
                    OS.close();
                } catch (Exception IGNORED) {
                }
            }
        });
        GetExecutor.setConnectTimeout(ConnTimeout);
        GetExecutor.setReadTimeout(ReadTimeout);
        GetExecutor.start(true);
        return true;
    }
}
