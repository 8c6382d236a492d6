// Stand-in for the app's backend, which can't be had here: a small HTTP server with real state.
// It issues tokens, serves the SDK settings and the game list from its seed data file, keeps
// every metric that is posted, and serves simple pages and files for the page-load and
// file-transfer measurements.
package com.obrazo.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final HttpServer server;
    /** Token to the mobile client id it was issued for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Metric name (the path after mobile/) to every metric posted under it. */
    private final Map<String, List<JsonObject>> metrics = new ConcurrentHashMap<>();

    public Backend(Path seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on a free loopback port with the seed data beside this source. */
    public static Backend start() throws IOException {
        Backend backend = new Backend(Paths.get("stubs", "backend", "seed.json"));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server's base address, ending in "/". */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** Forgets every issued token, so the next call with one is refused with 401. */
    public void revokeTokens() {
        tokens.clear();
    }

    public int tokensIssued() {
        return tokens.size();
    }

    public List<JsonObject> received(String metric) {
        return metrics.getOrDefault(metric, new ArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            if (path.equals("token") && method.equals("POST")) {
                JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
                if (!request.has("mobileClientId")) {
                    send(exchange, 400, "text/plain", "mobileClientId missing");
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, request.get("mobileClientId").getAsString());
                send(exchange, 200, "text/plain", token);
            } else if (path.startsWith("pages/")) {
                String title = path.substring(6);
                send(exchange, 200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>A page for the page-load test.</p></body></html>");
            } else if (path.startsWith("files/")) {
                byte[] file = new byte[Integer.parseInt(path.substring(6)) * 1024];
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(file);
                }
            } else if (path.startsWith("mobile/")) {
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                if (token == null || !tokens.containsKey(token)) {
                    send(exchange, 401, "text/plain", "unauthorized");
                    return;
                }
                mobile(exchange, path.substring(7), method);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private void mobile(HttpExchange exchange, String name, String method) throws IOException {
        if (name.equals("getMobileClientSettings")) {
            String settings = gson.toJson(seed.get("settings")).replace("{backend}", url());
            JsonObject json = JsonParser.parseString(settings).getAsJsonObject();
            json.addProperty("settingsUrl", url());
            json.addProperty("reportingUrl", url());
            send(exchange, 200, "application/json", gson.toJson(json));
        } else if (name.equals("games")) {
            send(exchange, 200, "application/json", gson.toJson(seed.get("games")));
        } else if (method.equals("POST") || method.equals("PUT")) {
            JsonElement posted = JsonParser.parseString(body(exchange));
            JsonArray items = posted.isJsonArray() ? posted.getAsJsonArray() : new JsonArray();
            if (!posted.isJsonArray()) items.add(posted);
            List<JsonObject> kept = metrics.computeIfAbsent(name, key -> new ArrayList<>());
            synchronized (kept) {
                for (JsonElement item : items) kept.add(item.getAsJsonObject());
                send(exchange, 200, "application/json", "{\"received\":" + items.size() + ",\"total\":" + kept.size() + "}");
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
