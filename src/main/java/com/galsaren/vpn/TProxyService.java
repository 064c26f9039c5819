/*
 * Runs the device VPN. A CONNECT intent builds a tun interface from the saved VpnPrefs, covering
 * every IPv4 address, with per-app include or exclude rules, and gives it and the saved server
 * params to TunEngine. A DISCONNECT intent, or the service being destroyed, stops the engine and
 * closes the interface. The open descriptor in mTun is the service's running state, and the static
 * flag mirrors it for callers outside.
 */
package com.galsaren.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import prefs.VpnPrefs;
import standin.TunEngine;

/**
 * The VPN service: "xway.vpn.CONNECT" builds the interface from VpnPrefs and hands it with the
 * server params to the packet engine; "xway.vpn.DISCONNECT" stops both.
 */
public class TProxyService extends VpnService {
    /**
     * Volatile because IsServiceRunning may be called from threads other than the one that starts
     * and stops the VPN; it turns true only after the engine has started.
     */
    private static volatile boolean sRunning = false;

    private ParcelFileDescriptor mTun = null;

    public static boolean IsServiceRunning() {
        return sRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "xway.vpn.DISCONNECT".equals(intent.getAction())) {
            stopVpn();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && "xway.vpn.CONNECT".equals(intent.getAction())) {
            startVpn();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private void startVpn() {
        // A second CONNECT while an interface is open does nothing, so the engine is never started
        // twice.
        if (mTun != null) {
            return;
        }
        VpnPrefs prefs = new VpnPrefs(this);
        Builder builder = new Builder();
        builder.addAddress("198.18.0.1", 32);
        builder.addRoute("0.0.0.0", 0);
        // Route mode 1: only the listed apps go through the VPN; 2: all apps but the listed ones.
        int mode = prefs.getRouteMode();
        // A package that is not installed throws NameNotFoundException and is skipped, so the
        // other apps still get their rule. Any mode other than 1 or 2 adds no per-app rule.
        for (String app : prefs.getApps()) {
            try {
                if (mode == 1) {
                    builder.addAllowedApplication(app);
                } else if (mode == 2) {
                    builder.addDisallowedApplication(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // VpnService.establish returns null when the app is not prepared for VPN or its permission
        // was revoked; the service then stops instead of running without an interface.
        mTun = builder.establish();
        if (mTun == null) {
            stopSelf();
            return;
        }
        TunEngine.start(mTun, prefs.getServerParams());
        sRunning = true;
    }

    private void stopVpn() {
        if (mTun == null) {
            return;
        }
        // The engine stops before the descriptor it reads from is closed. A close failure is
        // ignored, and mTun is cleared either way so a later CONNECT can start again.
        TunEngine.stop();
        try {
            mTun.close();
        } catch (IOException e) {
        }
        mTun = null;
        sRunning = false;
    }
}
