package com.galsaren.web;

import android.app.Activity;

/**
 * OUTLINE: the bridge that pages reach.
 */
public class WebAppInterface extends WebAppInterfaceBase {
    public WebAppInterface(PowerWebView webView, Activity activity, Callbacks cb) {
        super(webView, activity, cb);
    }
}
