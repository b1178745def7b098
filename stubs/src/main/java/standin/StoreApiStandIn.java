// Stand-in for the SolroRa store API (a web service that can't be had here): a small HTTP server on loopback
// that serves what the plugin calls from a data file (see store-data.json), writes delivery statuses back to
// it, and prints each request it answers. Run: java -cp <host jar> standin.StoreApiStandIn DATA_FILE PORT
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StoreApiStandIn {

    private final Path dataFile;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    public StoreApiStandIn(Path dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = new StoreApiStandIn(Path.of(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("[store-api] serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/v1".length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        int status = 200;
        JsonElement answer;
        synchronized (this) {
            JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
            String[] key = data.get("server_key").getAsString().split("\\.");
            String serverId = key[0].contains("s") ? key[0].split("s", 2)[1] : key[0];
            String commandsPath = "/store/server/" + serverId + "/commands";
            JsonObject product = path.startsWith("/store/product/") ? find(data, path.substring("/store/product/".length())) : null;

            if (!("Bearer SERVER_KEY:" + token(key, query.get("time"))).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 403;
                answer = error("Invalid server key");
            } else if (method.equals("GET") && path.equals("/store/whoami")) {
                answer = data.get("whoami");
            } else if (method.equals("GET") && path.equals("/store/theme")) {
                answer = data.get("theme");
            } else if (method.equals("GET") && path.equals("/store/categories")) {
                answer = wrap("categories", data.get("categories"));
            } else if (method.equals("GET") && path.equals("/store/products")) {
                answer = wrap("products", data.get("products"));
            } else if (method.equals("GET") && product != null) {
                answer = product;
            } else if (method.equals("POST") && path.equals("/store/checkout")) {
                answer = checkout(data, JsonParser.parseString(body).getAsJsonObject());
                if (answer.getAsJsonObject().has("error")) status = 400;
            } else if (method.equals("GET") && path.equals(commandsPath)) {
                answer = pending(data);
            } else if (method.equals("POST") && path.equals(commandsPath)) {
                answer = record(data, JsonParser.parseString(body).getAsJsonObject());
            } else {
                status = 404;
                answer = error("Not found");
            }
        }

        System.out.println("[store-api] " + method + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The token the plugin sends: base64 of the lower-case hex of HMAC-SHA256(serverId + publicKey + time, privateKey). */
    private static String token(String[] key, String time) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key[1].getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String hex = HexFormat.of().formatHex(mac.doFinal((key[0] + key[2] + time).getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A product by slug or id, or null. */
    private static JsonObject find(JsonObject data, String slugOrId) {
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject product = e.getAsJsonObject();
            if (product.get("id").getAsString().equals(slugOrId)
                    || (product.has("slug") && product.get("slug").getAsString().equals(slugOrId))) {
                return product;
            }
        }
        return null;
    }

    /** 400 for an unknown product or one that needs more information; else a cart link of the products asked for. */
    private static JsonElement checkout(JsonObject data, JsonObject request) {
        List<String> items = new ArrayList<>();
        for (JsonElement e : request.getAsJsonArray("products")) {
            String id = e.getAsJsonObject().get("product_id").getAsString();
            JsonObject product = find(data, id);
            if (product == null || (product.has("needs_info") && product.get("needs_info").getAsBoolean())) {
                return error("Product " + id + " can't be checked out from the game");
            }
            items.add(id + ":" + e.getAsJsonObject().get("quantity").getAsInt());
        }
        return wrap("cart_url", new JsonPrimitive(data.get("checkout_url").getAsString() + "?cart=" + String.join(",", items)));
    }

    /** The payments with the commands not yet executed. */
    private static JsonArray pending(JsonObject data) {
        JsonArray pending = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("payments")) {
            JsonObject payment = e.getAsJsonObject().deepCopy();
            JsonArray cmds = new JsonArray();
            for (JsonElement cmd : payment.getAsJsonArray("cmds")) {
                if (!cmd.getAsJsonObject().has("status") || !cmd.getAsJsonObject().get("status").getAsString().equals("Executed")) {
                    cmds.add(cmd);
                }
            }
            payment.add("cmds", cmds);
            if (!cmds.isEmpty()) pending.add(payment);
        }
        return pending;
    }

    /** Takes the posted statuses ({paymentId: {cmds: {cmdId: status}}}) into the data file. */
    private JsonElement record(JsonObject data, JsonObject update) throws IOException {
        for (JsonElement e : data.getAsJsonArray("payments")) {
            JsonObject payment = e.getAsJsonObject();
            JsonObject posted = update.getAsJsonObject(payment.get("id").getAsString());
            if (posted == null) continue;
            for (JsonElement cmd : payment.getAsJsonArray("cmds")) {
                JsonElement status = posted.getAsJsonObject("cmds").get(cmd.getAsJsonObject().get("id").getAsString());
                if (status != null) cmd.getAsJsonObject().add("status", status);
            }
        }
        Files.writeString(dataFile, gson.toJson(data));
        return new JsonObject();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject error(String message) {
        return wrap("error", new JsonPrimitive(message));
    }
}
