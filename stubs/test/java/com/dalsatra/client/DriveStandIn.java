package com.dalsatra.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for Google Drive's download endpoint, used by the tests and the start command. It
 * serves the files in a folder by Drive file id over HTTPS on loopback, with a certificate for the
 * Drive hosts made by the JDK's keytool, and a CONNECT proxy that this JVM's https.proxyHost points
 * at tunnels every https request to it, so the client's code reaches it unchanged.
 */
public final class DriveStandIn implements Closeable {
    final File folder;
    // Every request served, redirects included.
    final AtomicInteger requests = new AtomicInteger();
    // Body bytes sent, so a test can see that a resumed download fetched only the rest.
    final AtomicLong sent = new AtomicLong();
    private final HttpsServer server;
    private final ServerSocket proxy;

    DriveStandIn(File folder) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        File store = new File(folder, ".keystore.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "drive", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=drive.usercontent.google.com",
                "-ext", "SAN=dns:drive.usercontent.google.com,dns:drive.google.com,dns:*.googleusercontent.com",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool falhou");
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/download", this::serve);
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept);
        accept.setDaemon(true);
        accept.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    void put(String fileId, byte[] bytes) throws IOException {
        Files.write(new File(folder, fileId).toPath(), bytes);
    }

    // The Drive host redirects once to a googleusercontent.com host, which serves the file.
    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestHeaders().getFirst("Host").startsWith("drive.")) {
                exchange.getResponseHeaders().set("Location", "https://doc-0.googleusercontent.com/download?" + query);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            String id = query == null ? "" : query.replaceFirst("^id=([^&]*).*$", "$1");
            File file = new File(folder, id);
            if (!id.matches("[A-Za-z0-9_-]+") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceFirst("^bytes=(\\d+)-$", "$1"));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (range != null) exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            sent.addAndGet(body.length - from);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            }
        } catch (IOException closed) {
            // The proxy was closed.
        }
    }

    // Reads the CONNECT request up to its blank line, then pipes both ways to the HTTPS server.
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            StringBuilder request = new StringBuilder();
            while (request.indexOf("\r\n\r\n") < 0) {
                int b = client.getInputStream().read();
                if (b < 0) return;
                request.append((char) b);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
            Thread back = new Thread(() -> pipe(upstream, client));
            back.start();
            pipe(client, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
            // The tunnel ends with either side.
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // The other side closed.
        }
    }

    @Override public void close() throws IOException {
        server.stop(0);
        proxy.close();
    }
}
