/*
 * Extends WebView with JavaScript and DOM storage turned on, a single JavaScript bridge, and a
 * WebViewClient and WebChromeClient that forward page events to one WebChromeListener. Content is
 * loaded as a "url:" link, as HTML or as a numbered local page, always on the main thread. Three
 * one-shot fields (clear history, error redirect, pending script) are set before a load and used
 * up in onPageLoaded when that page finishes. The back-key flags are stored here for the activity
 * to read, and static methods set or clear a proxy override for WebView traffic in the whole
 * process.
 */
package com.galsaren.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.galsaren.base.ApplicationBase;

import java.util.List;

/**
 * The app's WebView: the bridge under one JavaScript name, the page events handed to a listener,
 * loading of URLs, HTML and numbered pages, and the back-key options that the pages set.
 */
public class PowerWebView extends WebView {
    // The JavaScript name under which pages reach the bridge.
    private static final String JS_INTERFACE_NAME = "AppBridge";
    // What a hooked back key runs in the page.
    private static final String JS_BACK_PRESSED = "if(window.onBackPressed)onBackPressed();";

    /**
     * Static, so it holds the rules of the last successful setWebviewProxy for all instances;
     * clearWebviewProxy resets it to null.
     */
    private static List<String> mProxyBypassRules = null;

    public interface WebChromeListener {
        boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

        boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request);

        String onResolveLocalURL(String path);

        void onHideCustomView();

        void onProgressChanged(WebView view, int newProgress);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
    }

    /**
     * While this is null, every client callback falls back to the WebView's default behaviour.
     */
    private WebChromeListener mListener = null;
    /**
     * One-shot: the next finished page clears the history and resets this flag.
     */
    private boolean mClearPreviousHistory = false;
    /**
     * One-shot: the next finished page loads this URL instead of running the pending script.
     */
    private String mErrorRedirectURL = null;
    /**
     * Script to run once the next page has finished loading, then dropped.
     */
    private String mPendingJs = null;
    /**
     * Set by setHookBackPress; when true, handleBackPressed passes the back key to the page.
     */
    private boolean mHookBackPress = false;
    private boolean mBackToClose = false;
    private boolean mCheckGoBack = true;
    private boolean mDoubleBackExit = false;

    public PowerWebView(Context context) {
        super(context);
        init();
    }

    public PowerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Multiple-window support makes the WebView call onCreateWindow for pages that open new
        // windows.
        settings.setSupportMultipleWindows(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page counts; its sub-resources do not.
                if (mListener != null && request.isForMainFrame() && mListener.onReceivedError(view, request, error))
                    return;
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView fetch the request itself.
                if (mListener != null)
                    return mListener.onShouldInterceptRequest(view, request);
                return null;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mListener != null)
                    return mListener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                // false tells the WebView no chooser was shown, so filePathCallback will not be
                // called.
                return false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (mListener != null)
                    mListener.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (mListener != null)
                    mListener.onHideCustomView();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mListener != null)
                    mListener.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                if (mListener != null)
                    return mListener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
                // false means no new window is created.
                return false;
            }
        });
    }

    // A finished page: drop the history before it, go on from an error page, run the page's script.
    private void onPageLoaded() {
        // Order matters: the history is cleared first, and a redirect returns before the script
        // runs. So after setErrorRedirectURL(x), the script waits for x to finish and then runs on
        // x, not on the page that failed.
        if (mClearPreviousHistory) {
            mClearPreviousHistory = false;
            clearHistory();
        }
        if (mErrorRedirectURL != null) {
            String url = mErrorRedirectURL;
            mErrorRedirectURL = null;
            loadUrl(url);
            return;
        }
        if (mPendingJs != null) {
            String js = mPendingJs;
            mPendingJs = null;
            evaluateJavascript(js, null);
        }
    }

    public void loadHtml(Context context, String html, String js) {
        mPendingJs = js;
        // With a null base URL the page has no origin of its own. The script in js runs once the
        // HTML finishes loading.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // Page n is the file <n>.html of the local home package: <local server>/<home package>/<n>.html.
    public void loadPage(Context context, int page) {
        // Page 3 becomes the path "<home package>/3.html", which the listener turns into a full
        // URL. mListener must be set before this runs.
        onViewThread(() -> loadUrl(mListener.onResolveLocalURL(ApplicationBase.AppLocalHomePackageName + "/" + page + ".html")));
    }

    // content is "url:" and a URL, or HTML.
    public void loadWebViewContext(Context context, String content, String js) {
        onViewThread(() -> {
            if (content != null && content.startsWith("url:")) {
                mPendingJs = js;
                loadUrl(content.substring(4));
            } else {
                loadHtml(context, content, js);
            }
        });
    }

    // The bridge calls in on its own thread; the WebView is used on the main thread only.
    private void onViewThread(Runnable action) {
        // Runs at once on the main thread; from any other thread the action is posted to this
        // view's queue.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            post(action);
    }

    @SuppressLint("JavascriptInterface")
    public void setWebInterface(WebAppInterfaceBase webInterface) {
        // Pages see the object as window.AppBridge. Only its public methods marked
        // @JavascriptInterface can be called from JavaScript.
        addJavascriptInterface(webInterface, JS_INTERFACE_NAME);
    }

    public void setWebChromeListener(WebChromeListener listener) {
        mListener = listener;
    }

    public void setClearPreviousHistory(boolean clear) {
        mClearPreviousHistory = clear;
    }

    public void setErrorRedirectURL(String url) {
        mErrorRedirectURL = url;
    }

    // A hooked back key goes to the page.
    public boolean handleBackPressed() {
        // false lets the caller handle the back key itself.
        if (!mHookBackPress)
            return false;
        // Returns true even when the page defines no onBackPressed, so the key is consumed either
        // way.
        evaluateJavascript(JS_BACK_PRESSED, null);
        return true;
    }

    public boolean isFinishOnBack() {
        return mBackToClose;
    }

    public boolean isBackNavigationEnabled() {
        return mCheckGoBack;
    }

    public boolean isDoubleBackExitEnabled() {
        return mDoubleBackExit;
    }

    public void setHookBackPress(boolean hook) {
        mHookBackPress = hook;
    }

    public void setIsBackToClose(boolean enable) {
        mBackToClose = enable;
    }

    public void setIsCheckGoBack(boolean enable) {
        mCheckGoBack = enable;
    }

    void setDoubleBackExit(boolean enable) {
        mDoubleBackExit = enable;
    }

    // 0 when set, -1 where the WebView cannot override its proxy.
    public static int setWebviewProxy(String proxyUrl, List<String> bypassRules) {
        // On WebView versions without PROXY_OVERRIDE nothing is changed and -1 is returned.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE))
            return -1;
        ProxyConfig.Builder builder = new ProxyConfig.Builder().addProxyRule(proxyUrl);
        if (bypassRules != null) {
            for (String rule : bypassRules)
                builder.addBypassRule(rule);
        }
        // The override is applied asynchronously. The direct executor runs the empty completion
        // listener on the thread that completes it, so 0 means the override was requested.
        ProxyController.getInstance().setProxyOverride(builder.build(), Runnable::run, () -> {
        });
        // Stores the list reference it was given, or null when no bypass rules were passed.
        mProxyBypassRules = bypassRules;
        return 0;
    }

    public static int clearWebviewProxy() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE))
            return -1;
        ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {
        });
        mProxyBypassRules = null;
        return 0;
    }

    public static List<String> getWebviewProxyBypassRules() {
        return mProxyBypassRules;
    }
}
