/*
 * Launcher activity that sets two static fields on ApplicationBase before the base class's
 * onCreate runs: the home package name and the reinstall URL, which is read from a string
 * resource. It also leaves the progress and Unity-startup hooks empty and declines the in-game
 * call.
 */
package com.galsaren;

import android.os.Bundle;
import android.webkit.WebView;

import com.galsaren.base.ApplicationBase;
import com.galsaren.base.MainActivityBase;

/**
 * The launcher activity: the web app whose home package is "app".
 */
public class MainActivity extends MainActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are set before super.onCreate, so they are already in place for anything
        // the base class does while it is created.
        ApplicationBase.AppLocalHomePackageName = "app";
        ApplicationBase.AppReinstallUrl = getString(R.string.reinstall_url);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
    }

    @Override
    public void OnUnityStartup() {
    }

    @Override
    public boolean shouldInitInGameCall() {
        return false;
    }
}
