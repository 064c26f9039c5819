package com.galsaren.web;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * OUTLINE: a full-screen web view opened with a body, a page number and back options.
 */
public class FullWebViewActivity extends WebViewActivityBase {
    public static WebViewCallbacks mCallbacks = null;

    @Override
    public void onSetTitle(String title) {
    }

    @Override
    protected void onSetSwipeRefreshEnable(boolean on) {
    }

    @Override
    public String onResolveLocalURL(String path) { throw new UnsupportedOperationException(); }

    @Override
    public boolean onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { throw new UnsupportedOperationException(); }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
    }

    @Override
    public WebResourceResponse onShouldInterceptRequest(WebView view, WebResourceRequest request) { throw new UnsupportedOperationException(); }
}
