package com.galsaren.vpn;

import android.net.VpnService;

/**
 * OUTLINE: the VPN service.
 */
public class TProxyService extends VpnService {
    public static boolean IsServiceRunning() { throw new UnsupportedOperationException(); }
}
