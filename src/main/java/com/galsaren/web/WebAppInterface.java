package com.galsaren.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.galsaren.app.DistributedFileServer;
import com.galsaren.base.AppBootstrap;
import com.galsaren.base.MainActivityBase;

/**
 * The bridge that pages reach: WebAppInterfaceBase, plus the page's own local HTTP handlers and the
 * protocol URL the app was started with.
 */
public class WebAppInterface extends WebAppInterfaceBase {
    public WebAppInterface(PowerWebView webView, Activity activity, Callbacks cb) {
        super(webView, activity, cb);
    }

    // Requests to handlers/<name>/... on the local server call functionName(requestId) in this page,
    // which answers through getLocalHttpServeParams / setLocalHttpServeResult. 1 when registered,
    // 0 when the local server is not running.
    @JavascriptInterface
    public int RegisterRequestHandler(String name, String functionName) {
        // Looked up on each call, so registration works once the server is up.
        DistributedFileServer server = AppBootstrap.getFileServer();
        if (server == null)
            return 0;
        // functionName is captured here; each request to this handler calls it in this page.
        server.RegisterRequestHandler(name, (fileServer, session) -> serveLocalRequest(functionName, session));
        return 1;
    }

    @JavascriptInterface
    public int UnRegisterRequestHandler(String name) {
        DistributedFileServer server = AppBootstrap.getFileServer();
        if (server == null)
            return 0;
        // 1 whenever the server is up, whether or not name was registered.
        server.UnRegisterRequestHandler(name);
        return 1;
    }

    @JavascriptInterface
    public String getStartupProtocalURL() {
        return MainActivityBase.getStartupProtocalURL();
    }
}
