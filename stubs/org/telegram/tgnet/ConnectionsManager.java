/*
 * Stand-in for the app's native connection layer and the servers behind it, which can't be had
 * here. checkProxy times a plain TCP connect to the proxy; setProxySettings keeps and logs the
 * route the connection layer would use.
 */
package org.telegram.tgnet;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionsManager {

    private static final HashMap<Integer, ConnectionsManager> instances = new HashMap<>();
    private static final AtomicLong lastCheckId = new AtomicLong();
    private static final int CONNECT_TIMEOUT_MS = 3000;

    public static String proxyRoute = "off";

    public static synchronized ConnectionsManager getInstance(int account) {
        return instances.computeIfAbsent(account, key -> new ConnectionsManager());
    }

    public long checkProxy(String address, int port, String username, String password, String secret, RequestTimeDelegate delegate) {
        long checkId = lastCheckId.incrementAndGet();
        new Thread(() -> {
            long time;
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                time = (System.nanoTime() - start + 999_999) / 1_000_000;
            } catch (Exception e) {
                time = -1;
            }
            delegate.run(time);
        }, "proxy-check-" + checkId).start();
        return checkId;
    }

    public static void setProxySettings(boolean enabled, String address, int port, String username, String password, String secret) {
        proxyRoute = enabled ? address + ":" + port : "off";
        Log.d("ConnectionsManager", "proxy " + proxyRoute);
    }
}
