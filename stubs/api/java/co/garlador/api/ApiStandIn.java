// Stand-in for the SDK's API server, which can't be had: serves its five requests from memory.
package co.garlador.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ApiStandIn implements AutoCloseable {
    /** Shares by id, each with the referral code given on its first POST. */
    public final Map<String, JsonObject> shares = new ConcurrentHashMap<>();
    /** Uploaded media sizes by "shareId/TYPE". */
    public final Map<String, Integer> media = new ConcurrentHashMap<>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** The JSON array GET /behaviors serves. */
    public volatile String behaviors = "[]";

    private final HttpServer server;

    public ApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/shares", exchange -> {
            JsonObject share = JsonParser.parseString(body(exchange)).getAsJsonObject();
            JsonObject code = share.getAsJsonObject("referralCode");
            JsonObject stored = shares.computeIfAbsent(code.get("shareId").getAsString(), id -> {
                code.addProperty("code", UUID.randomUUID().toString().substring(0, 8));
                return share;
            });
            reply(exchange, 200, stored.toString());
        });
        server.createContext("/shares/query", exchange -> {
            JsonArray known = new JsonArray();
            for (JsonElement share : JsonParser.parseString(body(exchange)).getAsJsonArray()) {
                JsonObject stored = shares.get(share.getAsJsonObject()
                        .getAsJsonObject("referralCode").get("shareId").getAsString());
                if (stored != null) {
                    known.add(stored);
                }
            }
            reply(exchange, 200, known.toString());
        });
        server.createContext("/media", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String share = query.replaceAll(".*share=([^&]*).*", "$1");
            String type = query.replaceAll(".*type=([^&]*).*", "$1");
            media.put(share + "/" + type, exchange.getRequestBody().readAllBytes().length);
            reply(exchange, 200, "{}");
        });
        server.createContext("/behaviors", exchange -> reply(exchange, 200, behaviors));
        server.createContext("/events", exchange -> {
            events.add(JsonParser.parseString(body(exchange)).getAsJsonObject());
            reply(exchange, 200, "{}");
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The events of that name, oldest first. */
    public List<JsonObject> events(String name) {
        List<JsonObject> named = new CopyOnWriteArrayList<>();
        for (JsonObject event : events) {
            if (name.equals(event.get("name").getAsString())) {
                named.add(event);
            }
        }
        return named;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
