// Stand-in for the native websocks engine (a local SOCKS listener whose connections it relays to a
// websocket server, plus the engine's localCall): a real listening socket on 127.0.0.1 that reports
// its state, port and server url, but relays nothing; localCall knows no command and answers "".
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class Websocks {
    private static ServerSocket sListener = null;
    private static String sServerUrl = null;

    /** Listens on 127.0.0.1:port (0: any free port); the listening port, or -1. Already listening: its port. */
    public static synchronized int start(int port) {
        if (sListener != null)
            return sListener.getLocalPort();
        try {
            ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            Thread accepter = new Thread(() -> accept(listener), "websocks");
            accepter.setDaemon(true);
            accepter.start();
            sListener = listener;
            return listener.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    /** -1 not listening, 0 listening without a server url, 1 listening with one. */
    public static synchronized int getState() {
        if (sListener == null)
            return -1;
        return sServerUrl == null ? 0 : 1;
    }

    public static synchronized int getListenPort() {
        return sListener == null ? -1 : sListener.getLocalPort();
    }

    /** 0, or -1 when not listening. */
    public static synchronized int setServerUrl(String url) {
        if (sListener == null)
            return -1;
        sServerUrl = url;
        return 0;
    }

    public static String localCall(int cmd, String body) {
        return "";
    }

    // No tunnel to relay to: each connection is taken and closed.
    private static void accept(ServerSocket listener) {
        while (true) {
            try (Socket ignored = listener.accept()) {
            } catch (IOException e) {
                if (listener.isClosed())
                    return;
            }
        }
    }

    private Websocks() {
    }
}
