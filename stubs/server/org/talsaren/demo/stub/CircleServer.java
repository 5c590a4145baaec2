// Stand-in for the family circle's server: HTTPS on 127.0.0.1 with the key named by
// javax.net.ssl.trustStore, serving the three APIs the app calls. Sets "family.server" to itself.
package org.talsaren.demo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class CircleServer {
    /** Message ids per session. */
    private final Map<String, List<Long>> messages = new ConcurrentHashMap<>();
    /** Push token per session. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Known sharing tokens and the generation each shares under ("" when not sharing). */
    public final Map<String, String> sharing = new ConcurrentHashMap<>();
    /** Last published position per sharing token. */
    public final Map<String, JSONObject> positions = new ConcurrentHashMap<>();
    /** While set, every request fails with 503. */
    public volatile boolean failing;
    private final SecureRandom random = new SecureRandom();
    private long lastId;
    private HttpsServer server;

    public CircleServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/", this::handle);
        server.start();
        System.setProperty("family.server", "https://127.0.0.1:" + server.getAddress().getPort());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private String secret() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public String openSession() {
        String session = secret();
        messages.put(session, new CopyOnWriteArrayList<>());
        return session;
    }

    /** A 43-character sharing token. */
    public String mintToken() {
        String token = secret();
        sharing.put(token, "");
        return token;
    }

    public void revoke(String token) {
        sharing.remove(token);
    }

    public synchronized long addMessage(String session) {
        messages.get(session).add(++lastId);
        return lastId;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        String path = exchange.getRequestURI().getPath();
        int status = 401;
        JSONObject answer = new JSONObject();
        try (InputStream input = exchange.getRequestBody()) {
            String body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            if (failing) {
                status = 503;
            } else if (path.equals("/api/notifications") && messages.containsKey(bearer)) {
                long after = Long.parseLong(exchange.getRequestURI().getQuery().replaceFirst("^after=", ""));
                long latest = 0;
                long newest = 0;
                int count = 0;
                for (long id : messages.get(bearer)) {
                    latest = Math.max(latest, id);
                    if (id > after) {
                        newest = Math.max(newest, id);
                        count++;
                    }
                }
                answer.put("latest", latest).put("newest", newest).put("count", count);
                status = 200;
            } else if (path.equals("/api/push-device") && messages.containsKey(bearer)) {
                pushTokens.put(bearer, new JSONObject(body).getString("token"));
                status = 200;
            } else if (path.equals("/api/locations") && sharing.containsKey(bearer)) {
                JSONObject request = new JSONObject(body);
                String generation = request.getString("generation");
                String action = request.getString("action");
                status = 200;
                if (action.equals("enable")) {
                    sharing.put(bearer, generation);
                } else if (action.equals("disable")) {
                    sharing.replace(bearer, generation, "");
                } else if (!action.equals("publish") || !generation.equals(sharing.get(bearer))) {
                    status = 409;
                } else {
                    positions.put(bearer, request);
                }
            }
        } catch (Exception exception) {
            status = 400;
        }
        byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
