/*
 * Shows one web page full screen. The caller sets the static mCallbacks, then starts the activity
 * with extras: the back-key options, plus either a body or a page number. onCreate hands the
 * bridge factory to PostCreate, copies the back options into the PowerWebView and loads the body,
 * or the numbered local page when there is no body. Errors and request interception go to
 * mCallbacks; title, swipe refresh and progress events are ignored.
 */
package com.galsaren.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.galsaren.base.AppBootstrap;

import com.galsaren.R;

/**
 * A full-screen web view opened with a body, a page number and back options.
 */
public class FullWebViewActivity extends WebViewActivityBase {
    /**
     * Static and shared by every instance, so it must be set before the activity is started. Each
     * reader copies it to a local first, so its null check and its call see the same value.
     */
    public static WebViewCallbacks mCallbacks = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView1 = findViewById(R.id.webview1);

        WebViewCallbacks callbacks = mCallbacks;
        // The bridge factory is the GetInterface method of the current callbacks, or null when
        // none are set.
        PostCreate(callbacks != null ? callbacks::GetInterface : null);

        Intent intent = getIntent();
        // Defaults when an extra is absent: back does not close, back first goes back in history,
        // and a double back press does not exit.
        webView1.setIsBackToClose(intent.getBooleanExtra("backclose", false));
        webView1.setIsCheckGoBack(intent.getBooleanExtra("checkback", true));
        webView1.setDoubleBackExit(intent.getBooleanExtra("twicebackclose", false));

        // body is "url:" and a URL, or the page's content; without one the page number is shown.
        String body = intent.getStringExtra("body");
        // When the body is present, any jscode extra runs after that content finishes loading.
        if (body != null && body.length() > 0)
            webView1.loadWebViewContext(this, body, intent.getStringExtra("jscode"));
        else
            webView1.loadPage(this, intent.getIntExtra("type", intent.getIntExtra("port", 0)));
    }

    @Override
    public void onSetTitle(String title) {
    }

    @Override
    protected void onSetSwipeRefreshEnable(boolean on) {
    }

    @Override
    public String onResolveLocalURL(String path) {
        // Joins the local server's base URL and the path; for page 5 the path is "<home
        // package>/5.html".
        return AppBootstrap.getLocalBaseURL() + path;
    }

    @Override
    public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        WebViewCallbacks callbacks = mCallbacks;
        // false when no callbacks are set, so the WebView handles the error in its default way.
        return callbacks != null && callbacks.onReceivedError(view, request, error);
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
    }

    @Override
    public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebViewCallbacks callbacks = mCallbacks;
        // null when no callbacks are set, so the WebView loads the request itself.
        return callbacks != null ? callbacks.onShouldInterceptRequest(view, request) : null;
    }
}
