/*
 * Holds one process-wide OkHttpClient that sends requests through a SOCKS proxy on a local port,
 * swapped in by ready() and torn down by unavailable(). Both are synchronized and replace the
 * volatile active Route, while requireClient() reads it without locking and throws until ready()
 * has run. A replaced client's calls are cancelled and its pools shut down on one daemon thread,
 * away from the caller.
 */
package site.prirovel.chat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

final class TorTransport {
    private static volatile Route active;
    private static final ExecutorService CLEANUP = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "private-route-cleanup");
        t.setDaemon(true);
        return t;
    });

    private TorTransport() {}

    static synchronized void ready(int port) {
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Invalid Tor port");
        // The same port keeps the existing client and its connections; a different port replaces
        // it.
        if (active != null && active.port == port) return;
        unavailable();
        active = new Route(port);
    }

    static boolean isReady() {
        return active != null;
    }

    static OkHttpClient requireClient() throws IOException {
        // Reads active once so a concurrent unavailable() cannot null it between the check and the
        // return.
        Route route = active;
        if (route == null) throw new IOException("Wait for the private connection to finish connecting");
        return route.client;
    }

    static synchronized void unavailable() {
        Route old = active;
        active = null;
        if (old != null) CLEANUP.execute(() -> {
            old.client.dispatcher().cancelAll();
            old.client.connectionPool().evictAll();
            old.client.dispatcher().executorService().shutdown();
        });
    }

    private static final class Route {
        final int port;
        final OkHttpClient client;

        Route(int port) {
            this.port = port;
            // The Dns always throws, so any lookup this client asks for fails instead of using the
            // system resolver; redirects are off as well.
            client = new OkHttpClient.Builder()
                    .proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)))
                    .dns(host -> { throw new UnknownHostException("Destination DNS requires Tor"); })
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .pingInterval(30, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .addInterceptor(chain -> {
                        // Compared by identity: once this Route is replaced or cleared, a client
                        // obtained earlier refuses every new request.
                        if (active != this) throw new IOException("Private connection is not ready");
                        return chain.proceed(chain.request());
                    }).build();
        }
    }
}
