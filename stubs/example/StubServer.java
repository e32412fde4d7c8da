/*
 * Shared part of the stand-in servers (the relay and the update server), which cannot be had
 * here: TLS with the certificate that the build makes for relay.example and updates.example, an
 * HTTPS server on a loopback port, registered with the Tor stand-in so that a CONNECT to its host
 * reaches it, and the JDK's TLS ended in front of a plain server on another loopback port.
 */
package example;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

import org.torproject.jni.TorService;

public final class StubServer {
    private StubServer() {}

    /** TLS with the key store at the system property stub.keystore, password "changeit". */
    public static SSLContext tls() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        return tls;
    }

    public static MockWebServer start(String host, Dispatcher dispatcher) throws Exception {
        MockWebServer server = new MockWebServer();
        server.useHttps(tls().getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getLoopbackAddress(), 0);
        TorService.route(host, server.getPort());
        return server;
    }

    /** Ends TLS on a loopback port of its own and pipes each connection to and from the plain server on port. */
    public static ServerSocket tlsInFront(int port) throws Exception {
        ServerSocket front = tls().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    Socket plain = new Socket(InetAddress.getLoopbackAddress(), port);
                    pipe(client, plain);
                    pipe(plain, client);
                } catch (IOException closed) { return; }
            }
        }, "stub-tls");
        accept.setDaemon(true);
        accept.start();
        return front;
    }

    // Either side ending closes both, so neither pipe outlives the connection.
    private static void pipe(Socket from, Socket to) {
        Thread pipe = new Thread(() -> {
            try (from; to) { from.getInputStream().transferTo(to.getOutputStream()); } catch (IOException ignored) {}
        }, "stub-tls-pipe");
        pipe.setDaemon(true);
        pipe.start();
    }
}
