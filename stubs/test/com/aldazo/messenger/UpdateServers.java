/*
 * Stand-in for the two update servers, update-server.example and legacy-server.example: one HTTPS
 * server on 127.0.0.1:443 that serves the bytes of <folder>/<Host header>/<path>, with their length,
 * and 404 where there is no file. stubs/hosts points both names here; stubs/update-servers.p12
 * holds the key for both names and is the test JVM's trust store.
 */
package com.aldazo.messenger;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class UpdateServers implements AutoCloseable {
    private static final char[] PASSWORD = "orion-stub".toCharArray();
    private final HttpsServer server;

    UpdateServers(File folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/update-servers.p12")) { keys.load(input, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        Path root = folder.toPath().toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
            Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream output = exchange.getResponseBody()) { Files.copy(file, output); }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() { server.stop(0); }
}
