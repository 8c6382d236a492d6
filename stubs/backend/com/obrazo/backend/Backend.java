// Stand-in for the app's backend, which can't be had here: a small HTTP server with real state.
// It issues tokens, serves the SDK settings and the game list from its seed data file, keeps
// every metric that is posted, and serves simple pages and files for the page-load and
// file-transfer measurements. For the app it serves the countries, and the operators with their
// reviews and the ranks it computes from the rates and reviews it holds; posted rates, reviews
// and contact messages are kept.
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
    private final List<JsonObject> rates = new ArrayList<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private static final int REVIEWS_PER_PAGE = 10;

    public Backend(Path seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        reset();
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

    /** Back to the seed data: posted metrics, rates, reviews and contact messages are forgotten. */
    public synchronized void reset() {
        metrics.clear();
        rates.clear();
        reviews.clear();
        contacts.clear();
        seed.getAsJsonArray("rates").forEach(rate -> rates.add(rate.getAsJsonObject()));
        seed.getAsJsonArray("reviews").forEach(review -> reviews.add(review.getAsJsonObject()));
    }

    /** Forgets every issued token, so the next call with one is refused with 401. */
    public void revokeTokens() {
        tokens.clear();
    }

    /** What was posted under the name; "token" holds the authorisation requests. */
    public List<JsonObject> received(String metric) {
        List<JsonObject> kept = metrics.getOrDefault(metric, new ArrayList<>());
        synchronized (kept) {
            return new ArrayList<>(kept);
        }
    }

    public synchronized List<JsonObject> contactMessages() {
        return new ArrayList<>(contacts);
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
                List<JsonObject> asked = metrics.computeIfAbsent("token", key -> new ArrayList<>());
                synchronized (asked) {
                    asked.add(request);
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
            } else if (!path.startsWith("mobile/")) {
                app(exchange, path, method);
            } else {
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                if (token == null || !tokens.containsKey(token)) {
                    send(exchange, 401, "text/plain", "unauthorized");
                    return;
                }
                mobile(exchange, path.substring(7), method);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private synchronized void app(HttpExchange exchange, String path, String method) throws IOException {
        Map<String, String> query = query(exchange);
        String country = query.getOrDefault("country", query.getOrDefault("iso", seed.get("detected").getAsString()));
        if (path.equals("countries")) {
            JsonObject countries = new JsonObject();
            countries.add("detected", seed.get("detected"));
            countries.add("list", seed.get("countries"));
            json(exchange, 200, countries);
        } else if (path.equals("ranks")) {
            JsonObject rank = new JsonObject();
            rank.add("ranks", ranks(country));
            json(exchange, 200, rank);
        } else if (path.equals("ranks/cache")) {
            JsonObject all = new JsonObject();
            for (JsonElement each : seed.getAsJsonArray("countries")) {
                String code = each.getAsJsonObject().get("code").getAsString();
                all.add(code, ranks(code));
            }
            JsonObject cache = new JsonObject();
            cache.add("ranks", all);
            json(exchange, 200, cache);
        } else if (path.equals("reviews")) {
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            JsonArray operators = new JsonArray();
            for (JsonObject operator : operators(country)) operators.add(reviewed(operator, page));
            JsonObject review = new JsonObject();
            review.add("operators", operators);
            json(exchange, 200, review);
        } else if (path.equals("contact") && method.equals("POST")) {
            JsonObject contact = JsonParser.parseString(body(exchange)).getAsJsonObject();
            for (String field : new String[]{"name", "email", "message"}) {
                if (!contact.has(field) || contact.get(field).getAsString().trim().isEmpty()) {
                    message(exchange, 422, field + " is required");
                    return;
                }
            }
            contacts.add(contact);
            message(exchange, 200, "success");
        } else if (path.matches("operators/\\d+/(rate|reviews)") && method.equals("POST")) {
            int id = Integer.parseInt(path.split("/")[1]);
            JsonObject posted = JsonParser.parseString(body(exchange)).getAsJsonObject();
            if (operator(id) == null) {
                message(exchange, 404, "Unknown operator");
            } else if (path.endsWith("rate")) {
                rate(exchange, id, posted);
            } else {
                review(exchange, id, posted);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void rate(HttpExchange exchange, int id, JsonObject posted) throws IOException {
        JsonObject rate = new JsonObject();
        rate.addProperty("operator", id);
        String[][] fields = {{"ux", "ux_rating"}, {"recommend", "recommend_rating"}, {"price", "price_rating"}};
        for (String[] field : fields) {
            int value = posted.has(field[1]) ? posted.get(field[1]).getAsInt() : 0;
            if (value < 1 || value > 5) {
                message(exchange, 422, "Every rating must be from 1 to 5");
                return;
            }
            rate.addProperty(field[0], value);
        }
        rates.add(rate);
        message(exchange, 200, "success");
    }

    private void review(HttpExchange exchange, int id, JsonObject posted) throws IOException {
        int ux = posted.has("ux_rating") ? posted.get("ux_rating").getAsInt() : 0;
        String title = posted.has("reviewTitle") ? posted.get("reviewTitle").getAsString().trim() : "";
        String text = posted.has("reviewText") ? posted.get("reviewText").getAsString().trim() : "";
        if (ux < 1 || ux > 5 || title.isEmpty() || text.isEmpty()) {
            message(exchange, 422, "A review needs a title, a text and a rating from 1 to 5");
            return;
        }
        JsonObject review = new JsonObject();
        review.addProperty("operator", id);
        review.addProperty("title", title);
        review.addProperty("details", text);
        review.addProperty("author", posted.has("reviewerName") ? posted.get("reviewerName").getAsString() : "");
        review.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        review.addProperty("ux_rating", ux);
        reviews.add(0, review);
        message(exchange, 200, "success");
    }

    private JsonObject operator(int id) {
        for (JsonElement operator : seed.getAsJsonArray("operators")) {
            if (operator.getAsJsonObject().get("id").getAsInt() == id) return operator.getAsJsonObject();
        }
        return null;
    }

    private List<JsonObject> operators(String country) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement operator : seed.getAsJsonArray("operators")) {
            if (operator.getAsJsonObject().get("country").getAsString().equalsIgnoreCase(country)) {
                found.add(operator.getAsJsonObject());
            }
        }
        return found;
    }

    private List<JsonObject> of(List<JsonObject> items, int operatorId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : items) if (item.get("operator").getAsInt() == operatorId) found.add(item);
        return found;
    }

    /** Mean of one field over the operator's rates and, for "ux", its reviews too; 0 with none. */
    private double average(int operatorId, String field) {
        List<JsonObject> rated = of(rates, operatorId);
        double sum = 0;
        int count = 0;
        for (JsonObject rate : rated) {
            sum += rate.get(field).getAsInt();
            count++;
        }
        if (field.equals("ux")) {
            for (JsonObject review : of(reviews, operatorId)) {
                sum += review.get("ux_rating").getAsInt();
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
    }

    /** The operators of a country ranked by score: twice the mean of their three averages. */
    private JsonObject ranks(String country) {
        List<JsonObject> national = new ArrayList<>();
        for (JsonObject operator : operators(country)) {
            int id = operator.get("id").getAsInt();
            double ux = average(id, "ux");
            double quality = average(id, "recommend");
            double price = average(id, "price");
            JsonObject entry = new JsonObject();
            entry.addProperty("mobileOperatorId", id);
            entry.addProperty("mobileOperator", operator.get("name").getAsString());
            entry.addProperty("operatorRatingFloat", ux);
            entry.addProperty("halfStar", ux - Math.floor(ux) >= 0.5 ? 1 : 0);
            JsonArray scores = new JsonArray();
            scores.add(score("score", Math.round((ux + quality + price) / 3 * 2 * 10) / 10.0));
            scores.add(score("quality", quality));
            scores.add(score("price", price));
            entry.add("scores", scores);
            national.add(entry);
        }
        national.sort((a, b) -> Double.compare(scoreOf(b), scoreOf(a)));
        JsonArray list = new JsonArray();
        national.forEach(list::add);
        JsonObject ranks = new JsonObject();
        ranks.add("national", list);
        return ranks;
    }

    private static JsonObject score(String type, double value) {
        JsonObject score = new JsonObject();
        score.addProperty("type", type);
        score.addProperty("value", value);
        return score;
    }

    private static double scoreOf(JsonObject entry) {
        return entry.getAsJsonArray("scores").get(0).getAsJsonObject().get("value").getAsDouble();
    }

    /** The operator with its ratings and one page of its reviews, newest first; pages count from 1. */
    private JsonObject reviewed(JsonObject operator, int page) {
        int id = operator.get("id").getAsInt();
        double ux = average(id, "ux");
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("name", operator.get("name").getAsString());
        entry.addProperty("country_code", operator.get("country").getAsString());
        entry.addProperty("rating_float", ux);
        entry.addProperty("halfStar", ux - Math.floor(ux) >= 0.5 ? 1 : 0);
        JsonObject histogram = new JsonObject();
        for (int star = 1; star <= 5; star++) histogram.addProperty(String.valueOf(star), 0);
        for (JsonObject rate : of(rates, id)) increment(histogram, rate.get("ux").getAsString());
        List<JsonObject> own = of(reviews, id);
        for (JsonObject review : own) increment(histogram, review.get("ux_rating").getAsString());
        entry.add("uxRatings", histogram);
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * REVIEWS_PER_PAGE; i < Math.min(own.size(), page * REVIEWS_PER_PAGE); i++) {
            JsonObject review = own.get(i).deepCopy();
            review.remove("operator");
            data.add(review);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("total", own.size());
        wrapper.add("data", data);
        entry.add("reviews", wrapper);
        return entry;
    }

    private static void increment(JsonObject histogram, String star) {
        histogram.addProperty(star, histogram.get(star).getAsInt() + 1);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private void json(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json", gson.toJson(json));
    }

    private void message(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        json(exchange, status, json);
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
