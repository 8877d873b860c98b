/*
 * Serves a JSON API over HTTPS on local port 443 and answers it from a LocalMallRepository kept in
 * its own preferences. tls() makes a self-signed PKCS12 key with keytool when the keystore file is
 * missing, uses it as both key and trust material, and makes its context the default for
 * HttpsURLConnection. The synchronized handle() routes GET snapshot and POST command under
 * /api/v1/, and command() returns the new snapshot with each result. It holds a single bearer
 * token: login or register issues a new one, logout or a request without a token clears it, and
 * any other token gets 401.
 */
package com.garveza.mall;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Symvita service (https://www.shop.example/api/v1), which can't be had here.
 * It serves only what this app calls, over HTTPS on 127.0.0.1:443 with a self-signed certificate
 * for www.shop.example that it makes at its first start and has this JVM trust, and hands every
 * request to the project's own LocalMallRepository on its own preferences. The line
 * "127.0.0.1 www.shop.example" in /etc/hosts points the service's name at this machine.
 */
final class SymvitaService {
    private static final File KEYSTORE = new File("target/shop-service.p12");
    private static final String PASSWORD = "changeit";
    final HttpsServer server;
    private final LocalMallRepository repository;
    /** The one signed-in caller's token; empty while the repository runs as the guest. */
    private String token = "";

    private SymvitaService(Context context) throws Exception {
        repository = new LocalMallRepository(context.getSharedPreferences("symvita_service", Context.MODE_PRIVATE));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    static SymvitaService start(Context context) throws Exception { return new SymvitaService(context); }

    void stop() { server.stop(0); }

    private static synchronized SSLContext tls() throws Exception {
        if (!KEYSTORE.isFile()) {
            KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "shop",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=www.shop.example",
                    "-ext", "SAN=dns:www.shop.example", "-storetype", "PKCS12", "-keystore", KEYSTORE.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make the certificate");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) { store.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            if (!bearer.isEmpty() && !bearer.equals(token)) {
                status = 401;
                reply = error("unauthorized", "Your session has ended. Sign in again.");
            } else {
                // A caller without a token is the guest, so the signed-in session ends first.
                if (bearer.isEmpty() && !token.isEmpty()) { token = ""; repository.execute("logout", null); }
                if ("GET".equals(exchange.getRequestMethod()) && "snapshot".equals(path)) {
                    reply = new JSONObject().put("ok", true).put("result", repository.snapshot());
                } else if ("POST".equals(exchange.getRequestMethod()) && "command".equals(path)) {
                    reply = command(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    status = 404;
                    reply = error("not_found", "This service address is unknown.");
                }
            }
        } catch (IllegalArgumentException refused) {
            status = 400;
            reply = error("invalid_request", refused.getMessage());
        } catch (Exception failure) {
            status = 500;
            reply = error("server_error", "The service could not complete the request.");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private JSONObject command(JSONObject request) throws JSONException {
        String command = request.getString("command");
        JSONObject reply = new JSONObject().put("ok", true).put("result", repository.execute(command, request.optJSONObject("args")));
        if ("login".equals(command) || "register".equals(command)) {
            token = UUID.randomUUID().toString();
            reply.put("token", token).put("expiresAt", System.currentTimeMillis() / 1000 + 4 * 3600);
        }
        if ("logout".equals(command)) token = "";
        return reply.put("snapshot", repository.snapshot());
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
