package com.galsaren.web;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.List;

/**
 * OUTLINE: the app's WebView.
 */
public class PowerWebView extends WebView {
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

    public PowerWebView(Context context) {
        super(context);
    }

    public PowerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadHtml(Context context, String html, String js) { throw new UnsupportedOperationException(); }
    public void loadPage(Context context, int page) { throw new UnsupportedOperationException(); }
    public void loadWebViewContext(Context context, String content, String js) { throw new UnsupportedOperationException(); }
    public void setWebInterface(WebAppInterfaceBase webInterface) { throw new UnsupportedOperationException(); }
    public void setWebChromeListener(WebChromeListener listener) { throw new UnsupportedOperationException(); }
    public void setClearPreviousHistory(boolean clear) { throw new UnsupportedOperationException(); }
    public void setErrorRedirectURL(String url) { throw new UnsupportedOperationException(); }
    public boolean handleBackPressed() { throw new UnsupportedOperationException(); }
    public boolean isFinishOnBack() { throw new UnsupportedOperationException(); }
    public boolean isBackNavigationEnabled() { throw new UnsupportedOperationException(); }
    public boolean isDoubleBackExitEnabled() { throw new UnsupportedOperationException(); }
    public void setHookBackPress(boolean hook) { throw new UnsupportedOperationException(); }
    public void setIsBackToClose(boolean enable) { throw new UnsupportedOperationException(); }
    public void setIsCheckGoBack(boolean enable) { throw new UnsupportedOperationException(); }
    public static int setWebviewProxy(String proxyUrl, List<String> bypassRules) { throw new UnsupportedOperationException(); }
    public static int clearWebviewProxy() { throw new UnsupportedOperationException(); }
    public static List<String> getWebviewProxyBypassRules() { throw new UnsupportedOperationException(); }
}
