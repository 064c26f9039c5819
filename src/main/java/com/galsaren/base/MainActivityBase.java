/*
 * Drives the startup of a web-view-based main screen. onCreate starts a local HTTP server,
 * installs web-view callbacks for the full-screen activity, shows a cover page from assets,
 * records a deep-link URI carrying a "q" query parameter, and then hands control to
 * Bumper.Initialize. Each integer result from Bumper is posted to the UI thread and goes into
 * InitBumperReturn, which retries on a worker thread, asks for an activation code through
 * TryRequest, shows a dialog, or starts InitStartPage. InitStartPage picks a reachable start URL
 * and loads its main.html, falling back to the local home package. Static helpers download,
 * hash-check and install an update APK, blocking the calling thread on latches until the outcome
 * is known.
 */
package com.galsaren.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.galsaren.app.AppConfig;
import com.galsaren.app.AppStrings;
import com.galsaren.app.Bumper;
import com.galsaren.app.DistributedFileServer;
import com.galsaren.app.FileDownloader;
import com.galsaren.web.FullWebViewActivity;
import com.galsaren.web.PowerWebView;
import com.galsaren.web.WebAppInterface;
import com.galsaren.web.WebAppInterfaceBase;
import com.galsaren.web.WebViewActivityBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Abstract launcher activity that also receives native calls from Bumper through
 * Bumper.NativeCallbackInterface, such as setInitResult and requestUpdateAPK.
 */
public abstract class MainActivityBase
        extends WebViewActivityBase
        implements Bumper.NativeCallbackInterface {

    /**
     * Static so getStartupProtocalURL can read it without an instance. It is reset to null on each
     * onCreate and holds the full launching URI only when that URI has a non-empty "q" query
     * parameter.
     */
    private static String mPendingProtocalURL = null;
    /**
     * Set by ProcessInitResult when an init setting with key 2 arrives. Once it is true, a later
     * result code 9 shows the update prompt instead of calling LoadAccount. This class never
     * clears it.
     */
    private static boolean mNeedUpdateApp = false;

    /**
     * Base URL of the local HTTP server, started once and then reused. It prefixes relative start
     * URLs in InitStartPage.
     */
    private String localURLBase;

    /**
     * Non-cancelable dialog for init failure. OK reruns InitStartPage on a new thread because that
     * method probes URLs with long timeouts; Exit ends the process.
     */
    private void AlertInitError() {
        String errMessage = getString(R.string.init_error);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppStrings.alert_title));
        Drawable d = AppConfig.AppSmallIcon;
        if (d != null)
            builder.setIcon(d);
        AlertDialog ad = builder
                .setMessage(errMessage)
                .setPositiveButton(getString(AppStrings.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(() -> {
                            InitStartPage();
                        }).start();
                    }
                })
                .setNegativeButton(getString(AppStrings.button_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .create();
        ad.show();
    }

    /**
     * Maps a few negative codes to specific message strings; for example, -26 shows the
     * license-expired text. Any other code, including -1, keeps the generic network error.
     */
    private void AlertNetworkError(int ret) {
        String errMessage = getString(R.string.network_error);
        if (ret == -6)
            errMessage = getString(AppStrings.error_org_not_exists);
        else if (ret == -7)
            errMessage = getString(AppStrings.error_invalid_active_code);
        else if (ret == -11)
            errMessage = getString(AppStrings.error_download_failed);
        else if (ret == -25)
            errMessage = getString(AppStrings.error_product_list);
        else if (ret == -26)
            errMessage = getString(AppStrings.error_license_expired);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppStrings.alert_title));
        Drawable d = AppConfig.AppSmallIcon;
        if (d != null)
            builder.setIcon(d);
        builder.setMessage(errMessage);
        // The reinstall button appears only when a reinstall URL is set. DownloadAPK then gets
        // empty hashes and size 0, so its size and hash checks are skipped.
        String url = ApplicationBase.AppReinstallUrl;
        if (url != null && url.length() > 0) {
            builder.setNeutralButton(getString(AppStrings.button_reinstall), (dialogInterface, i) -> {
                // Runs on a new thread because DownloadAPK blocks on latches until the download
                // and install finish.
                new Thread(() -> DownloadAPK(this, url, "", "", 0)).start();
            });
        }

        AlertDialog ad = builder
                .setPositiveButton(getString(AppStrings.button_ok), (dialog, which) -> {
                    new Thread(() -> {
                        // The retry blocks, so it runs on a worker thread; its code is posted back
                        // to the UI thread and feeds the same dispatcher again.
                        final int ret1 = Bumper.RetryAtNetworkError();
                        runOnUiThread(() -> {
                            InitBumperReturn(ret1);
                        });
                    }).start();
                })
                .setNegativeButton(getString(AppStrings.button_exit), (dialog, which) -> System.exit(0))
                .create();
        ad.show();
    }

    /**
     * Information dialog where OK only dismisses it and Exit ends the process.
     */
    private void TipMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppStrings.alert_title));
        Drawable d = AppConfig.AppSmallIcon;
        if (d != null)
            builder.setIcon(d);
        AlertDialog ad = builder
                .setMessage(message)
                .setPositiveButton(getString(AppStrings.button_ok), (dialog, which) -> {

                })
                .setNegativeButton(getString(AppStrings.button_exit), (dialog, which) -> System.exit(0))
                .create();
        ad.show();
    }

    /**
     * Update prompt. Bumper.UpdateAPP runs on a worker thread, and its result re-enters
     * InitBumperReturn on the UI thread.
     */
    private void TipUpdateApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(AppStrings.update_title));
        Drawable d = AppConfig.AppSmallIcon;
        if (d != null)
            builder.setIcon(d);
        AlertDialog ad = builder
                .setMessage(getString(AppStrings.update_message))
                .setPositiveButton(getString(AppStrings.button_update), (dialog, which) -> {
                    new Thread(() -> {
                        final int ret1 = Bumper.UpdateAPP();
                        runOnUiThread(() -> {
                            InitBumperReturn(ret1);
                        });
                    }).start();
                })
                .setNegativeButton(getString(AppStrings.button_exit), (dialog, which) -> System.exit(0))
                .create();
        ad.show();
    }

    /**
     * Needs setContentView to have run so findViewById finds webview1. It registers the JavaScript
     * interface through PostCreate, then shows the cover page until a start page is loaded.
     */
    private void Init() {
        webView1 = findViewById(R.id.webview1);

        // 初始化自定义接口
        PostCreate(WebAppInterface::new);

        WebSettings webSettings = webView1.getSettings();
        webSettings.setBuiltInZoomControls(false);

        // If cover.html cannot be read, LoadCoverHtml returns "" and an empty document is loaded.
        String html = LoadCoverHtml();
        webView1.loadHtml(this, html, null);

        webView1.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Reads the whole cover.html asset into memory in 16 KiB chunks and decodes it as UTF-8. Any
     * IOException yields "" instead of propagating.
     */
    public String LoadCoverHtml() {
        String htmlText = "";
        byte[] buffer = new byte[16 * 1024];
        AssetManager am = getAssets();
        try (InputStream inputStream = new BufferedInputStream(am.open("cover.html"))) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int readlen = 0;
            while ((readlen = inputStream.read(buffer, 0, buffer.length)) != -1)
                outputStream.write(buffer, 0, readlen);
            // The read buffer is replaced by the full collected content before decoding.
            buffer = outputStream.toByteArray();
            htmlText = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
        return htmlText;
    }

    public static String getStartupProtocalURL() {
        return mPendingProtocalURL;
    }

    /**
     * Starts the local server only when no base URL is held yet. If startup returns null, it shows
     * the network error with code -1 and skips the rest. Exceptions from prepare are swallowed, so
     * the home package is still set.
     */
    private void InitLocalHttp() {
        if (localURLBase == null) {
            localURLBase = AppBootstrap.startLocalServer(this);
        }

        if (localURLBase == null) {
            AlertNetworkError(-1);
            return;
        }

        try {
            AppBootstrap.prepare(this);
        } catch (Exception ex) {

        }

        AppBootstrap.setHomePackage(ApplicationBase.AppLocalHomePackageName);
    }

    /**
     * Deletes init.dat from the app files directory. It runs before the -21 retry and before the
     * -23 update prompt, and any failure is ignored.
     */
    private void clearCachedInitScript() {
        try {
            File file = new File(getFilesDir() + "/init.dat");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Dispatcher for Bumper result codes; it must run on the UI thread because several branches
     * show dialogs. Code 0 does nothing, and any code without its own branch goes to
     * AlertNetworkError. Example: -10 resets Bumper, sets ":" as the active code, then requests a
     * new code.
     */
    private void InitBumperReturn(int retCode) {
        if (retCode == -10) {
            Bumper.Reset();
            Bumper.SetActiveCode(":");
            TryRequest();
        } else if (retCode == 9) {
            try {
                if (mNeedUpdateApp) {
                    runOnUiThread(() -> TipUpdateApp());
                    return;
                }
            } catch (Exception ex) {

            }

            LoadAccount();
        } else if (retCode == 3) {
            // Code 3 starts the start-page selection, which blocks on network probes and so runs
            // on a new thread.
            new Thread(() -> InitStartPage()).start();
        } else if (retCode == -5) {
            // Codes -5, -4 and -3 all lead to a fresh activation-code request.
            TryRequest();
        } else if (retCode == -4) {
            TryRequest();
        } else if (retCode == -3) {
            TryRequest();
        } else if (retCode == -21) {
            clearCachedInitScript();
            Runnable runnable = () -> {
                int ret = Bumper.RetryAtNetworkError();
                runOnUiThread(() -> InitBumperReturn(ret));
            };
            new Thread(runnable).start();
        } else if (retCode == -22) {
            TipUpdateApp();
        } else if (retCode == -23) {
            clearCachedInitScript();
            TipUpdateApp();
        } else if (retCode != 0) {
            AlertNetworkError(retCode);
        }
    }

    /**
     * Fetches the response on a worker thread and parses it on the UI thread, where
     * InitBumperReturn expects to run.
     */
    private void TryRequest() {
        Runnable runnable = () -> {
            String response = Bumper.TryRequest();
            runOnUiThread(() -> {
                ProcessTryRequestResult(response);
            });
        };
        new Thread(runnable).start();
    }

    /**
     * Expected forms are "error:<int>" and "success:<code>". For example, "error:-26" reaches
     * InitBumperReturn(-26) and shows the license-expired alert. A null or empty response, a
     * non-numeric error or any other prefix becomes -1, the generic network error.
     */
    private void ProcessTryRequestResult(String response) {
        if (response == null || response.length() == 0) {
            InitBumperReturn(-1);
            return;
        }
        if (response.startsWith("error:")) {
            int error = 0;
            try {
                error = Integer.parseInt(response.substring(6));
                InitBumperReturn(error);
            } catch (Exception ignored) {
                InitBumperReturn(-1);
            }
        } else if (response.startsWith("success:")) {
            // substring(8) removes "success:". A remaining code shorter than 5 characters is
            // treated as -7, which shows the invalid-active-code message.
            String activeCode = response.substring(8);
            if (activeCode.length() < 5) {
                InitBumperReturn(-7);
                return;
            }

            // SetActiveCode runs on a worker thread, and its result code re-enters the dispatcher
            // on the UI thread.
            new Thread(() -> {
                int ret = Bumper.SetActiveCode(activeCode);
                runOnUiThread(() -> {
                    InitBumperReturn(ret);
                });
            }).start();
        } else
            InitBumperReturn(-1);
    }

    /**
     * Runs on a worker thread. It splits the configured start URLs on commas and prefixes entries
     * that start with neither "http:" nor "https:" with localURLBase; for example, "a/index.html"
     * becomes localURLBase + "a/index.html". An exception while reading the config is printed, and
     * the URLs collected so far are kept.
     */
    private void InitStartPage() {
        String[] startURLs = null;
        List<String> startURLList = new ArrayList<>();
        try {
            String urlStr = AppConfig.getStartURLs();
            if (urlStr != null && urlStr.length() > 0) {
                String[] urls = urlStr.split(",");
                for (String url : urls) {
                    String lower = url.toLowerCase(Locale.ROOT);
                    if (!(lower.startsWith("http:") || lower.startsWith("https:")))
                        url = localURLBase + url;
                    startURLList.add(url);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With no usable configured URL, the local home package's index.html is the only
        // candidate.
        if (startURLList.size() == 0)
            startURLList.add(localURLBase + ApplicationBase.AppLocalHomePackageName + "/index.html");
        // Before probing, each candidate is rewritten by Bumper.ResolveURL with "status.html" and
        // two false flags.
        startURLs = new String[startURLList.size()];
        for (int i = 0; i < startURLList.size(); i++)
            startURLs[i] = Bumper.ResolveURL(
                    Uri.parse(startURLList.get(i)),
                    "status.html",
                    false,
                    false
            );

        List<String> backendList = new ArrayList<>();
        for (int i = 0; i < startURLs.length; i++) {
            Uri uri = Uri.parse(startURLs[i]);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                backendList.add(host + ":" + uri.getPort());
            }
        }

        // Cleared first so backend hosts from an earlier run do not linger.
        DistributedFileServer.ClearLocalBackendHost();
        if (backendList.size() > 0) {
            for (int i = 0; i < backendList.size(); i++)
                DistributedFileServer.AddLocalBackendHost(backendList.get(i));
        }

        // Probes the candidates with two 30 000 ms limits. An index in range loads that URL with
        // its file name replaced by main.html; any other value, such as -1, falls back to the
        // local main.html.
        int activeIndex = Bumper.SelectAvailableURL(
                startURLs,
                30 * 1000,
                30 * 1000
        );
        if (activeIndex >= 0 && activeIndex < startURLs.length)
            StartInitHomePage(
                    Bumper.ReplaceFileName(
                            startURLs[activeIndex],
                            "main.html"
                    )
            );
        else
            StartInitHomePage(localURLBase + ApplicationBase.AppLocalHomePackageName + "/main.html");
    }

    /**
     * Posted to the UI thread because the web view may only be touched there. The load is flagged
     * to clear earlier history, which includes the cover page.
     */
    private void StartInitHomePage(String url) {
        runOnUiThread(() -> {
            webView1.setClearPreviousHistory(true);
            webView1.loadUrl(url);
        });
    }

    /**
     * Same retry as the -21 branch, but without deleting init.dat.
     */
    private void LoadAccount() {
        Runnable runnable = () -> {
            int ret = Bumper.RetryAtNetworkError();
            runOnUiThread(() -> InitBumperReturn(ret));
        };
        new Thread(runnable).start();
    }

    /**
     * Blocks the calling thread until the result is known; callers in this class run it on worker
     * threads. It returns 1 after a successful install request, 0 when the installer reports a
     * negative result, and -11 otherwise. An existing temporary.apk is reused only when fileSize
     * is positive, the length matches, and the first 32 hash characters match either expected
     * hash, ignoring case; otherwise it is deleted.
     */
    public static int DownloadAPK(Activity activity, String url, String hashStr1, String hashStr2, int fileSize) {
        String filePathName = Bumper.GetDownloadDir(activity) + "/temporary.apk";
        File file = new File(filePathName);
        if (file.exists()) {
            if (fileSize > 0 && file.length() == fileSize) {
                String strongHash = Bumper.getStrongHash(file.getAbsolutePath());
                if (strongHash != null && (strongHash.substring(0, 32).toLowerCase().compareTo(hashStr1.toLowerCase()) == 0 ||
                        strongHash.substring(0, 32).toLowerCase().compareTo(hashStr2.toLowerCase()) == 0)) {
                    // install the same file
                    InstallAPK(activity, filePathName);
                    return 1;
                }
            }
            file.delete();
        }

        // Starts at -11, so every early release in onSuccess (missing file, wrong size, hash
        // mismatch) reports failure.
        final int[] downloadResult = {-11};
        // Waits until a task posted to the UI thread has run, so UI work queued earlier has been
        // processed before the download starts.
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {

        }

        CountDownLatch downloadLatch = new CountDownLatch(1);
        boolean ret = FileDownloader.Download(url, filePathName, 0, false, new FileDownloader.Events() {
            @Override
            public void onFailed(int code, int statusCode, String message) {
                downloadResult[0] = -11;
                downloadLatch.countDown();
            }

            @Override
            public void onSuccess(int statusCode) {
                File file = new File(filePathName);
                if (!file.exists()) {
                    downloadLatch.countDown();
                    return;
                }

                // With a positive fileSize, a file of a different length is rejected before
                // hashing.
                if (fileSize > 0 && file.length() != fileSize) {
                    downloadLatch.countDown();
                    return;
                }

                // With fileSize 0, as on the reinstall path, the hash check is skipped and the
                // file goes straight to install.
                if (fileSize > 0) {
                    // check file hash
                    String strongHash = Bumper.getStrongHash(filePathName);
                    if (strongHash == null || (strongHash.substring(0, 32).toLowerCase().compareTo(hashStr1.toLowerCase()) != 0 &&
                            strongHash.substring(0, 32).toLowerCase().compareTo(hashStr2.toLowerCase()) != 0)) {
                        downloadLatch.countDown();
                        return;
                    }
                }

                // A result of 0 or more maps to 1 and a negative one to 0; the latch is released
                // only after the installer answers.
                Bumper.InstallPackage(activity, filePathName, (int result) -> {
                    downloadResult[0] = result >= 0 ? 1 : 0;
                    downloadLatch.countDown();
                });
            }

            @Override
            public int onProgress(int statusCode, long currentLength, long totalLength, long speed) {
                return 0;
            }
        });
        // If Download reports it could not start, the latch is released at once and -11 is
        // returned.
        if (!ret) {
            downloadLatch.countDown();
        }

        try {
            downloadLatch.await();
        } catch (InterruptedException e) {

        }
        return downloadResult[0];
    }

    /**
     * Returns false without touching the installer when the file is absent.
     */
    public static boolean InstallAPK(Activity activity, String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return false;
        return InstallAPKImpl(activity, filePath);
    }

    /**
     * On Android 7.0 and later, a file URI cannot be handed to another app, so a FileProvider URI
     * with authority "<package>.FileProvider" and read permission is used; the file must lie in a
     * path that provider exposes. Older versions pass the file URI directly. True means the
     * installer activity was started, not that the install succeeded.
     */
    public static boolean InstallAPKImpl(Activity activity, String filePath) {
        File file = new File(filePath);
        Intent install = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(activity.getBaseContext(), activity.getPackageName() + ".FileProvider", file);
            install.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            install.setAction(Intent.ACTION_VIEW);
        } else {
            if (!file.exists())
                return false;

            install.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            install.setAction(Intent.ACTION_VIEW);
        }
        activity.startActivity(install);
        return true;
    }

    /**
     * Parses settings[0] as comma-separated "key:value" pairs. For example, "2:1,5:40" sets
     * mNeedUpdateApp and posts progress 40. Keys 2, 5, 6 and 8 are acted on, other keys and
     * entries without a colon are skipped, and a non-numeric key stops parsing of the remaining
     * pairs. It always returns MakeResult(0, "").
     */
    public static String ProcessInitResult(Activity activity, String[] settings) {
        // The do/while(false) lets an empty settings array break straight to the shared return.
        do {
            try {
                if (settings.length == 0)
                    break;
                String[] nameValues = settings[0].split(",");
                for (String item : nameValues) {
                    String[] nameValue = item.split(":");
                    if (nameValue.length > 1) {
                        int number = Integer.parseInt(nameValue[0]);
                        switch (number) {
                            case 2:
                                // Only the presence of key 2 matters; its value is not read.
                                mNeedUpdateApp = true;
                                break;
                            case 5:
                                try {
                                    // The progress value is parsed here, but the UI is updated on
                                    // the UI thread; a bad number is ignored.
                                    int progressValue = Integer.parseInt(nameValue[1]);
                                    activity.runOnUiThread(() -> {
                                        AppBootstrap.updateProgress(activity, progressValue);
                                    });
                                } catch (Exception ex) {
                                }
                                break;
                            case 6:
                                // dataEncMethod
                                Bumper.SetDataEncMethod(nameValue[1]);
                                break;
                            case 8: {
                                // AppConfig
                                try {
                                    // The value is Base64 of UTF-8 JSON handed to AppConfig;
                                    // decode or parse exceptions are ignored.
                                    byte[] bytes = Base64.decode(nameValue[1], Base64.DEFAULT);
                                    String jsonString = new String(bytes, StandardCharsets.UTF_8);
                                    AppConfig.InitAppConfig(jsonString);
                                } catch (Exception ex) {

                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }

        } while (false);
        return Bumper.MakeResult(0, "");
    }

    @Override
    public void onSetTitle(String title) {

    }

    @Override
    protected void onSetSwipeRefreshEnable(boolean enabled) {

    }

    @Override
    public String OnPreStartGame(String[] params) {
        return null;
    }

    @Override
    public String setInitResult(String[] settings) {
        return ProcessInitResult(this, settings);
    }

    @Override
    public String requestUpdateAPK(String[] params) {
        // Expects params[2] to be the URL, params[3] the size, and params[4] and params[5] the two
        // accepted hashes. It blocks this call until DownloadAPK finishes, and a non-numeric size
        // throws.
        int ret = DownloadAPK(
                this,
                params[2],
                params[4],
                params[5],
                Integer.parseInt(params[3])
        );
        return Bumper.MakeResult(ret, "");
    }

    @Override
    public String getLocalBaseURL() {
        return AppBootstrap.getLocalBaseURL();
    }

    @Override
    public void PopupWebView(String type) {
        Intent intent = new Intent(
                MainActivityBase.this,
                FullWebViewActivity.class
        );
        // The type string must be an integer, or parseInt throws NumberFormatException.
        intent.putExtra("type", Integer.parseInt(type));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // InitLocalHttp runs before Init and Bumper.Initialize, so localURLBase is ready for
        // start-URL building. Bumper.Initialize comes last, so its callback arrives after the web
        // view is set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        InitLocalHttp();

        // 全屏浏览
        FullWebViewActivity.mCallbacks = new WebViewCallbacks() {
            // Given to FullWebViewActivity through a static field. Its requests go through the
            // same local file server, and load errors there are left to the default handling
            // because onReceivedError returns false.
            public WebAppInterfaceBase GetInterface(PowerWebView webview1, Activity activity, WebAppInterfaceBase.Callbacks callbacks) {
                return new WebAppInterface(webview1, activity, callbacks);
            }

            @Override
            public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = null;
                try {
                    // Exceptions from the file server are swallowed, and a null response lets the
                    // web view fetch the request itself.
                    DistributedFileServer dist = AppBootstrap.getFileServer();
                    if (dist != null)
                        response = dist.ShouldInterceptRequest(view, request);
                } catch (Exception e) {

                }
                return response;
            }

            @Override
            public boolean onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                return false;
            }
        };

        Init();

        // When the intent carries no data URI, the call below throws, is caught, and the field
        // stays null.
        mPendingProtocalURL = null;
        try {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            String paramValue = uri.getQueryParameter("q");
            if (paramValue != null && paramValue.length() > 0)
                mPendingProtocalURL = uri.toString();
        } catch (Exception ex2) {
        }

        // 开始初始化
        Bumper.Initialize(this, this, (ret) -> {
            runOnUiThread(() -> InitBumperReturn(ret));
        });
    }

    /**
     * Joins base and path with exactly one slash. "base/" + "/a.html" drops one slash to give
     * "base/a.html", while "base" + "a.html" inserts one.
     */
    @Override
    public String onResolveLocalURL(String localPath) {
        String localURL = AppBootstrap.getLocalBaseURL();
        if (!localURL.endsWith("/") && !localPath.startsWith("/"))
            localURL = localURL + "/" + localPath;
        else if (localURL.endsWith("/") && localPath.startsWith("/"))
            localURL = localURL + localPath.substring(1);
        else
            localURL = localURL + localPath;
        return localURL;
    }

    @Override
    public boolean onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // Recovery always goes to the local home package's main.html, whatever page failed.
        String url = getLocalBaseURL() + ApplicationBase.AppLocalHomePackageName + "/main.html";
        if (webView instanceof PowerWebView) {
            PowerWebView powerWebView = (PowerWebView) webView;
            // A PowerWebView is blanked first and then given the local main.html as its redirect
            // target; a plain WebView loads that URL directly. Returning true marks the error as
            // handled.
            powerWebView.loadData("<html></html>", "text/html", "UTF-8");
            powerWebView.setErrorRedirectURL(url);
        } else
            webView.loadUrl(url);
        return true;
    }

    /**
     * Delegates to the local file server when one exists; null lets the web view load the request
     * normally.
     */
    @Override
    public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request) {
        DistributedFileServer dist = AppBootstrap.getFileServer();
        if (dist != null)
            return dist.ShouldInterceptRequest(view, request);
        return null;
    }
}
