/*
 * Stand-in for the bundled Tor service (org.torproject.jni.TorService), which cannot be had here.
 * It keeps only the members that PrivateConnection calls. Once created it runs a SOCKS5 proxy on a
 * loopback port that it picks itself, as the torrc's "SocksPort auto" asks, and answers the
 * bootstrap and circuit queries from that state. It does not reach the Tor network: a CONNECT to
 * a host is routed to the loopback port that a stand-in server registered for that host with
 * route(host, port), and to the host itself otherwise.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TorService extends Service {
    private static final Map<String, Integer> ROUTES = new ConcurrentHashMap<>();
    private volatile ServerSocket socks;

    public final class LocalBinder extends Binder {
        public TorService getService() { return TorService.this; }
    }

    /** Sends CONNECTs for host to this machine's loopback port, where a stand-in server listens. */
    public static void route(String host, int port) { ROUTES.put(host, port); }

    public static File getTorrc(Context context) { return new File(context.getFilesDir(), "torrc"); }

    @Override public void onCreate() {
        super.onCreate();
        try {
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            socks = server;
            Thread accept = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        new Thread(() -> serve(client), "tor-socks-client").start();
                    } catch (IOException closed) { return; }
                }
            }, "tor-socks");
            accept.setDaemon(true);
            accept.start();
        } catch (IOException error) {
            // No listener: socks stays null, and the queries report a service that never started.
        }
    }

    @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }

    @Override public void onDestroy() {
        close(socks);
        socks = null;
        super.onDestroy();
    }

    /** The open SOCKS listener stands for the control connection: null once the service stopped. */
    public Closeable getTorControlConnection() { return socks; }

    public String getInfo(String key) {
        boolean running = socks != null;
        if ("status/bootstrap-phase".equals(key)) {
            return running ? "NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\"" : "NOTICE BOOTSTRAP PROGRESS=0 TAG=starting";
        }
        if ("status/circuit-established".equals(key)) return running ? "1" : "0";
        return null;
    }

    public int getSocksPort() {
        ServerSocket server = socks;
        return server == null ? -1 : server.getLocalPort();
    }

    // SOCKS5 without authentication, CONNECT only (RFC 1928).
    private void serve(Socket client) {
        try (Socket in = client) {
            DataInputStream input = new DataInputStream(in.getInputStream());
            OutputStream output = in.getOutputStream();
            if (input.readUnsignedByte() != 5) return;
            input.readFully(new byte[input.readUnsignedByte()]);
            output.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            input.readFully(head);
            String host;
            if (head[3] == 3) {
                byte[] name = new byte[input.readUnsignedByte()];
                input.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[head[3] == 4 ? 16 : 4];
                input.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = input.readUnsignedShort();
            if (head[1] != 1) { output.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0}); return; }
            Integer routed = ROUTES.get(host);
            Socket out;
            try {
                out = routed != null ? new Socket(InetAddress.getLoopbackAddress(), routed) : new Socket(host, port);
            } catch (IOException unreachable) {
                output.write(new byte[]{5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            output.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            // Either side ending closes both, so neither pipe outlives the connection.
            OutputStream upstream = out.getOutputStream();
            new Thread(() -> pipe(input, upstream, out), "tor-socks-up").start();
            pipe(out.getInputStream(), output, out);
        } catch (IOException ignored) {
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket other) {
        try {
            from.transferTo(to);
        } catch (IOException ignored) {
        } finally {
            close(other);
        }
    }

    private static void close(Closeable closeable) {
        try { if (closeable != null) closeable.close(); } catch (IOException ignored) {}
    }
}
