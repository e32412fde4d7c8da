/*
 * Shared part of the stand-in servers (the relay and the update server), which cannot be had
 * here: TLS with the certificate that the build makes for relay.example and updates.example, and
 * an HTTPS server on a loopback port, registered with the Tor stand-in so that a CONNECT to its
 * host reaches it.
 */
package example;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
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
}
