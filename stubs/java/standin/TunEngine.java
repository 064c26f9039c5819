// Stand-in for the VPN packet engine, in the product a native tun-to-SOCKS library (a device-level
// engine that no registry serves): it takes the VPN interface and the server params and reports
// whether it runs; it moves no packets.
package standin;

import android.os.ParcelFileDescriptor;

public final class TunEngine {
    private static ParcelFileDescriptor sTun = null;
    private static String sServerParams = null;

    public static synchronized void start(ParcelFileDescriptor tun, String serverParams) {
        sTun = tun;
        sServerParams = serverParams;
    }

    public static synchronized void stop() {
        sTun = null;
        sServerParams = null;
    }

    public static synchronized boolean isRunning() {
        return sTun != null;
    }

    private TunEngine() {
    }
}
