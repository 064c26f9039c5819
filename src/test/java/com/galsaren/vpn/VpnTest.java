/*
 * Tests the VPN feature through the WebAppInterface bridge, VpnPrefs, TProxyService and
 * AppListActivity. ShadowBuilder stands in for VpnService.Builder so the service can run on the
 * JVM. It records the apps allowed or disallowed and tracks whether the tun descriptor it handed
 * out is still open. setUp clears the recorded lists and installs com.example.other so the picker
 * lists it. It also builds the bridge over a PowerWebView inside AppListActivity. Tests then check
 * the stored prefs, the intents the bridge sends, and what the service asks of the builder.
 */
package com.galsaren.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;

import com.galsaren.web.PowerWebView;
import com.galsaren.web.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import prefs.VpnPrefs;
import com.galsaren.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnTest.ShadowBuilder.class)
public class VpnTest {
    /** Robolectric's JVM cannot build a real tun interface: this records what the service asks of it. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static, so the test can read what the service's own Builder recorded, since Robolectric
         * gives each Builder its own shadow instance.
         */
        static final List<String> allowed = new ArrayList<>();
        static final List<String> disallowed = new ArrayList<>();
        static boolean tunOpen = false;
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            // Addresses and routes are ignored; returning the real builder lets the service's
            // chained calls go on.
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String app) {
            allowed.add(app);
            return real;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String app) {
            disallowed.add(app);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // A temp file backs the descriptor. The overridden close only clears tunOpen, so a
            // test can see exactly when the service closes the tun.
            File tun = File.createTempFile("tun", null);
            tunOpen = true;
            // Robolectric's own close needs java.io opened to it.
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)) {
                @Override
                public void close() {
                    tunOpen = false;
                }
            };
        }
    }

    private AppListActivity activity;
    private WebAppInterface bridge;

    @Before
    public void setUp() {
        ShadowBuilder.allowed.clear();
        ShadowBuilder.disallowed.clear();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(other);
        activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        bridge = new WebAppInterface(new PowerWebView(activity), activity, null);
    }

    @Test
    public void optionsAndAppsAreSavedAndReadBack() {
        VpnPrefs prefs = new VpnPrefs(activity);
        // Option 1 is the route mode, 2 the server parameters, 3 and 4 the two switches parsed
        // from text ("TRUE" gives true, "no" gives false), and 5 the app list. A good set returns
        // 1. A non-numeric mode or an unknown option number returns -1 and keeps the stored value,
        // so the route mode is still 2.
        assertEquals(1, bridge.setVPNServiceOption(1, "2"));
        assertEquals(2, bridge.getVPNRouteMode());
        assertEquals(1, bridge.setVPNServiceOption(2, "socks5://127.0.0.1:1080"));
        assertEquals("socks5://127.0.0.1:1080", prefs.getServerParams());
        assertEquals(1, bridge.setVPNServiceOption(3, "TRUE"));
        assertEquals(1, bridge.setVPNServiceOption(4, "no"));
        assertTrue(prefs.getFirstSwitch());
        assertFalse(prefs.getSecondSwitch());
        assertEquals(-1, bridge.setVPNServiceOption(1, "x"));
        assertEquals(-1, bridge.setVPNServiceOption(9, "1"));
        assertEquals(2, bridge.getVPNRouteMode());

        // Adding returns the number of filter apps afterwards. A duplicate does not grow it: a.b
        // again still gives 2.
        assertEquals(1, bridge.addVPNServiceApp("a.b"));
        assertEquals(2, bridge.addVPNServiceApp("c.d"));
        assertEquals(2, bridge.addVPNServiceApp("a.b"));
        assertEquals(1, bridge.removeVPNServiceApp("a.b"));
        assertEquals("c.d", bridge.getVPNServiceFilterApps());

        // Option 5 replaces the whole app set, splitting on ';'. The empty segment between ";;" is
        // kept as an empty name.
        assertEquals(1, bridge.setVPNServiceOption(5, "x.y;;z"));
        assertEquals(new HashSet<>(Arrays.asList("x.y", "", "z")), prefs.getApps());
    }

    @Test
    public void connectAndDisconnectReachTheService() {
        // Not yet granted: the bridge asks for the permission and starts nothing.
        assertEquals(0, bridge.startVPNService("p0"));
        assertNull(shadowOf(activity).getNextStartedService());

        // A null prepare result means permission is already granted. The bridge then sends the
        // CONNECT intent to TProxyService and returns 1.
        ShadowVpnService.setPrepareResult(null);
        bridge.setVPNServiceOption(1, "1");
        bridge.addVPNServiceApp("com.example.other");
        assertEquals(1, bridge.startVPNService("socks5://127.0.0.1:1080"));
        Intent connect = shadowOf(activity).getNextStartedService();
        assertEquals("xway.vpn.CONNECT", connect.getAction());
        assertEquals(TProxyService.class.getName(), connect.getComponent().getClassName());
        // Sending the intent does not run the service. The bridge reports running only after
        // startCommand has handled it.
        assertFalse(bridge.IsVPNServiceRunning());
        ServiceController<TProxyService> service = Robolectric.buildService(TProxyService.class, connect)
                .create().startCommand(0, 1);
        // In route mode 1 the filter apps are added as allowed applications, so only they go
        // through the VPN.
        assertTrue(bridge.IsVPNServiceRunning() && ShadowBuilder.tunOpen);
        assertEquals(List.of("com.example.other"), ShadowBuilder.allowed);
        assertTrue(ShadowBuilder.disallowed.isEmpty());

        // Stop sends DISCONNECT. Delivering it to the same controller closes the tun and clears
        // the running state.
        assertEquals(1, bridge.stopVPNService());
        Intent disconnect = shadowOf(activity).getNextStartedService();
        assertEquals("xway.vpn.DISCONNECT", disconnect.getAction());
        service.withIntent(disconnect).startCommand(0, 2);
        assertFalse(bridge.IsVPNServiceRunning() || ShadowBuilder.tunOpen);

        // Route mode 2: the listed apps stay outside the VPN.
        bridge.setVPNServiceOption(1, "2");
        // The same service reconnects, now in mode 2.
        service.withIntent(connect).startCommand(0, 3);
        assertTrue(bridge.IsVPNServiceRunning());
        assertEquals(List.of("com.example.other"), ShadowBuilder.disallowed);
        // Destroying the service also closes the tun and clears the running state.
        service.destroy();
        assertFalse(bridge.IsVPNServiceRunning() || ShadowBuilder.tunOpen);
    }

    @Test
    public void appPickerSavesTicks() {
        // c.d is stored before the picker opens, so the rebuilt activity reads it from prefs even
        // though no such package is installed.
        bridge.addVPNServiceApp("c.d");
        activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.app_list);
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().endsWith("com.example.other"))
                pos = i;
        assertTrue(pos >= 0);
        assertFalse(list.isItemChecked(pos));
        // Each click toggles the package in the stored set: the first adds com.example.other, the
        // second removes it, and c.d stays.
        list.performItemClick(null, pos, pos);
        VpnPrefs prefs = new VpnPrefs(activity);
        assertEquals(new HashSet<>(Arrays.asList("c.d", "com.example.other")), prefs.getApps());
        list.performItemClick(null, pos, pos);
        assertEquals(new HashSet<>(List.of("c.d")), prefs.getApps());
    }
}
