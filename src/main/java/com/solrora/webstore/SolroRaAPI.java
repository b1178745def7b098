/*
 * Loads a JSON config file and uses it to call a remote store HTTP API asynchronously, turning the
 * responses into Product and Category lists and checkout URLs. loadConfig runs in the constructor
 * and on reload. It sets apiKey, storeId and storeHub, and for a key with three dot-separated
 * segments it also sets serverId, privateKey and publicKey. buildAuth and buildUri read those
 * fields on every request to choose the header and query parameters. fetchStoreName and fetchTheme
 * overwrite storeName, storeUrl, currency and productSlugPrefix, which later calls read:
 * parseProducts copies currency into each Product, and createFallbackCartUrl builds on storeUrl.
 * Every request method runs on CompletableFuture's default async pool, and failures become log
 * lines plus fallback results (empty lists, null, "ERROR_400") rather than exceptional futures.
 */
package com.solrora.webstore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client for the SolroRa store API (v1).
 *
 * Key format (server key): serverId . privateKey . publicKey
 * Auth (HMAC):             Authorization: Bearer SERVER_KEY:<computed_token>
 *                          HMAC-SHA256(serverId + publicKey + timestamp, key=privateKey)
 *                          Token = base64( hex( hmacSha256 ) )
 * Query params appended:   ?id=serverId  &  ?time=timestamp
 *
 * Config file  {config.json}
 *   key                      your secret key (Bearer token)
 *   store_hub                store hub flag (default true)
 *   request_interval_minutes request interval (default 1)
 *   webstore_msg             store message (default "Visit store at : ")
 *
 * Endpoints
 *   GET /store/whoami         title + url/domain + currency
 *   GET /store/categories     all categories (id, name, display_name, parent_id, hide)
 *   GET /store/theme          slug.product  (prefix used in product URLs)
 *   GET /store/products       full catalogue  (name, small_description, price, slug, category, ...)
 *   GET /store/product/{slug} detail          (quantity field)
 *   POST /store/checkout      create a checkout cart
 */
public class SolroRaAPI {

    /**
     * Request paths all begin with "/" and are appended directly, so a property value ending in
     * "/" would produce a double slash in every URL.
     */
    public static final String API_BASE_URL = System.getProperty("solrora.api", "https://api.solrora.com/v1");

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path CONFIG_FILE = Paths.get("mods/data/solrora/config.json");

    /**
     * Used only for its logger, which receives every warning and error raised here.
     */
    private final Main plugin;
    /**
     * One client is shared by all requests, including the concurrent per-product detail fetches in
     * parseProducts.
     */
    private final HttpClient httpClient;
    private final Gson gson;
    /**
     * Empty when the config file is missing or unreadable, which makes isApiKeyConfigured return
     * false.
     */
    private String apiKey;
    /**
     * Sent both as the "store" query parameter and in the body of checkout requests.
     */
    private String storeId;
    private String storeName;
    private String storeUrl;
    /**
     * Keeps this default until a whoami response carries a non-blank currency.
     */
    private String currency     = "EUR";
    private boolean storeHub;
    /**
     * Replaced by slug.product from the theme endpoint when that call succeeds.
     */
    private String productSlugPrefix = "product";

    // Server key components
    private boolean isServerKey  = false;
    /**
     * These three are read only while isServerKey is true; buildAuth and buildUri check that flag
     * first.
     */
    private String serverId;
    private String privateKey;
    private String publicKey;

    // ─── Constructor ──────────────────────────────────────────────────────────

    public SolroRaAPI(Main plugin) {
        // The assignments run before loadConfig because loadConfig uses gson and plugin.logger.
        this.plugin     = plugin;
        this.httpClient = HttpClient.newHttpClient();
        this.gson       = new Gson();
        loadConfig();
    }

    // ─── Config ───────────────────────────────────────────────────────────────

    /** Reload config from file. */
    public void reloadConfig() {
        // Re-runs the same parse; values fetched from the API (storeName from whoami, storeUrl,
        // currency, slug prefix) are not touched here, although loadConfig resets storeName to
        // "SHOP" whenever the file parses.
        loadConfig();
    }

    /**
     * Load or auto-create config.json.
     * Parses the key; if three "." -separated segments -> server key mode (store_id derived from segment 0).
     */
    private void loadConfig() {
        try {
            // A missing file gets the defaults written to disk, but the placeholder key is not
            // read back; apiKey stays empty until the user edits the file and reloads.
            if (!Files.exists(CONFIG_FILE)) {
                createDefaultConfig();
                apiKey   = "";
                storeId  = "";
                storeHub = true;
                return;
            }

            String content = Files.readString(CONFIG_FILE);
            // An empty file makes fromJson return null, so the next line throws and control lands
            // in the catch block, which resets the key fields.
            JsonObject config = gson.fromJson(content, JsonObject.class);

            apiKey = config.has("key") ? config.get("key").getAsString() : "";

            // store_hub: default true; add the field to the config file if it is missing
            storeHub = !config.has("store_hub") || config.get("store_hub").getAsBoolean();

            // Generic store name - overridden by API response at runtime
            storeName = "SHOP";

            // The whole parsed object is written back pretty-printed, so other fields are kept but
            // the original formatting is lost.
            if (!config.has("store_hub")) {
                config.addProperty("store_hub", true);
                Files.writeString(CONFIG_FILE, gson.newBuilder().setPrettyPrinting().create().toJson(config));
            }

            // The dot is regex-escaped so it splits on a literal ".". For example "a.b.c" gives
            // three parts, while "a.b", "a.b.c.d" and "a.b." (trailing empty strings are dropped)
            // give two, four and two, and all fall to regular mode.
            String[] parts = apiKey.split("\\.");
            if (parts.length == 3) {
                // Server key mode
                isServerKey = true;
                // Segment order matters: index 0 identifies the server, index 1 keys the HMAC, and
                // index 2 goes into the signed message.
                serverId    = parts[0];
                privateKey  = parts[1];
                publicKey   = parts[2];
                // store_id = first segment up to (but not including) the "s"
                int sIdx = serverId.indexOf('s');
                // Example: serverId "12s7" has 's' at index 2, so storeId is "12". For "s7" the
                // index is 0 and for "127" it is -1; neither is above 0, so the whole serverId is
                // kept.
                storeId = sIdx > 0 ? serverId.substring(0, sIdx) : serverId;
            } else {
                // Regular API key mode
                isServerKey = false;
                // store_id is read from the config only in regular mode; in server key mode it
                // always comes from the key.
                storeId  = config.has("store_id") ? config.get("store_id").getAsString() : "";

                // Uses the same placeholder as createDefaultConfig, so a freshly created file that
                // was never edited is reported here.
                if (apiKey.isEmpty() || apiKey.equals("YOUR_SECRET_KEY")) {
                    LogHelper.error(plugin.logger,
                            "No API key configured. Set 'key' in " + CONFIG_FILE);
                }
            }
        } catch (Exception e) {
            // Any IO or JSON error resets the key fields; isServerKey and the server key segments
            // keep whatever a previous load set.
            LogHelper.error(plugin.logger, "Failed to read config: " + e.getMessage());
            apiKey   = "";
            storeId  = "";
            storeHub = true;
        }
    }

    /** Write a default config.json on first launch. */
    private void createDefaultConfig() throws Exception {
        // Creates every missing parent directory so that the write below cannot fail on a first
        // launch.
        Files.createDirectories(CONFIG_FILE.getParent());
        JsonObject config = new JsonObject();
        config.addProperty("key",                    "YOUR_SECRET_KEY");
        config.addProperty("store_hub",              true);
        // request_interval_minutes and webstore_msg are written for other readers; loadConfig does
        // not read them back.
        config.addProperty("request_interval_minutes", 1);
        config.addProperty("webstore_msg", "Visit store at : ");
        Files.writeString(CONFIG_FILE,
                gson.newBuilder().setPrettyPrinting().create().toJson(config));
    }

    // ─── HMAC Auth ────────────────────────────────────────────────────────────

    /**
     * Compute HMAC-SHA256 signature.
     * Algorithm: HMAC-SHA256(message, key=privateKey)
     *            where message = serverId + publicKey + timestamp
     * The ASCII hex of the digest is then base64-encoded.
     *
     * @param timestamp unix epoch seconds
     * @return base64(hex(hmacSha256))
     */
    private String calculateHmacToken(long timestamp) {
        try {
            // The parts are joined with no separator and the timestamp is in decimal form; for
            // example serverId "A", publicKey "B" and timestamp 100 give the message "AB100".
            String message = serverId + publicKey + timestamp;
            Mac mac = Mac.getInstance("HmacSHA256");
            // The private key segment's UTF-8 bytes are used directly as the HMAC key.
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // HmacSHA256 always yields 32 bytes.
            byte[] rawHmac = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));

            // hex encode
            StringBuilder hexEncoded = new StringBuilder();
            for (byte b : rawHmac) {
                // Formatter treats a negative Byte as unsigned for %x, so each byte becomes
                // exactly two lowercase digits and the hex string is 64 characters. Base64 of
                // those 64 bytes is 88 characters ending in "==".
                hexEncoded.append(String.format("%02x", b));
            }

            // base64 encode the hex string
            return Base64.getEncoder().encodeToString(
                    hexEncoded.toString().getBytes(StandardCharsets.UTF_8));

        } catch (Exception e) {
            // The checked crypto exceptions are wrapped here; every caller sits inside a
            // catch-all, so the failure ends up logged there.
            throw new RuntimeException("HMAC computation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Authorization header value for the current key mode,
     * together with the timestamp used (null for plain API keys).
     */
    private static class AuthContext {
        /**
         * The header and its timestamp travel together so that the same second is used for both
         * the signed token and the time= query parameter; computing them separately could straddle
         * a second boundary and mismatch.
         */
        final String authHeader;
        final Long   timestamp;    // null when not server key

        AuthContext(String authHeader, Long timestamp) {
            this.authHeader = authHeader;
            this.timestamp  = timestamp;
        }
    }

    /**
     * Called once per request, so each request is signed with its own current timestamp.
     */
    private AuthContext buildAuth() {
        if (isServerKey) {
            // Epoch milliseconds divided down to whole seconds, the unit that calculateHmacToken
            // signs.
            long timestamp = System.currentTimeMillis() / 1000L;
            String token   = calculateHmacToken(timestamp);
            return new AuthContext("Bearer SERVER_KEY:" + token, timestamp);
        }
        // In plain mode the configured key is sent unchanged, and the null timestamp tells
        // buildUri to add no time= parameter.
        return new AuthContext("Bearer " + apiKey, null);
    }

    /**
     * Build a URI, appending id= for server key mode and time= when a timestamp is given.
     */
    private URI buildUri(String path, Long timestamp) {
        // Example in server mode: path "/store/checkout?store=12" already has "?", so it becomes
        // ".../store/checkout?store=12&id=<serverId>&time=<seconds>". A path with no "?" gets
        // "?id=" first. serverId is appended without URL encoding.
        String url = API_BASE_URL + path;
        if (isServerKey) {
            url += (url.contains("?") ? "&" : "?") + "id=" + serverId;
        }
        // The timestamp is non-null only when buildAuth ran in server key mode, so plain-mode URLs
        // get neither id= nor time=.
        if (timestamp != null) {
            url += (url.contains("?") ? "&" : "?") + "time=" + timestamp;
        }
        return URI.create(url);
    }

    // ─── Public helpers ───────────────────────────────────────────────────────

    public boolean isApiKeyConfigured() {
        // Rejects null, empty and the default placeholder, matching the check loadConfig logs
        // about.
        return apiKey != null && !apiKey.isEmpty() && !apiKey.equals("YOUR_SECRET_KEY");
    }

    public boolean isStoreHubEnabled() { return storeHub; }

    /** Store name - loaded from API (whoami), fallback: SHOP */
    public String getStoreName() { return storeName != null ? storeName : "SHOP"; }

    /** Store URL - loaded from API (whoami), e.g. "https://subdomain.solrora.com" */
    public String getStoreUrl() { return storeUrl != null ? storeUrl : ""; }

    public String getCurrency() { return currency; }

    public String getProductSlugPrefix() { return productSlugPrefix; }

    // ─── Startup data loading ─────────────────────────────────────────────────

    /**
     * GET /store/whoami - store metadata.
     * Reads:
     *   title                    store name
     *   url (or domain)          store URL
     *   currency                 store currency
     * Keeps fallback values on error.
     */
    public CompletableFuture<Void> fetchStoreName() {
        // runAsync uses the common pool, and the blocking send ties up one of its threads for the
        // duration of the call. The returned future always completes normally because every
        // exception is caught below.
        return CompletableFuture.runAsync(() -> {
            try {
                AuthContext auth = buildAuth();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(buildUri("/store/whoami", auth.timestamp))
                        .header("Authorization", auth.authHeader)
                        .header("Content-Type", "application/json")
                        .GET()
                        .build();

                HttpResponse<String> response =
                        httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                // Only 200 counts as success; any other status is logged and every field keeps its
                // previous value.
                if (response.statusCode() == 200) {
                    JsonObject json = gson.fromJson(response.body(), JsonObject.class);
                    if (json.has("title") && !json.get("title").isJsonNull()) {
                        // Each field is overwritten only when present and non-null, so a partial
                        // response keeps the earlier values for the rest.
                        storeName = json.get("title").getAsString();
                    }
                    if (json.has("url") && !json.get("url").isJsonNull()) {
                        // url takes priority over domain; if neither is present, storeUrl keeps
                        // its current value.
                        storeUrl = normalizeStoreUrl(json.get("url").getAsString());
                    } else if (json.has("domain") && !json.get("domain").isJsonNull()) {
                        storeUrl = normalizeStoreUrl(json.get("domain").getAsString());
                    }
                    if (json.has("currency") && !json.get("currency").isJsonNull()) {
                        String c = json.get("currency").getAsString();
                        // A blank currency string is ignored, so the previous currency (initially
                        // "EUR") stays.
                        if (!c.isBlank()) currency = c;
                    }
                } else {
                    LogHelper.warning(plugin.logger,
                            "GET /store/whoami returned " + response.statusCode());
                }
            } catch (Exception e) {
                // Parse errors are caught here too, such as a non-object body, and the store
                // fields stay as they were.
                LogHelper.warning(plugin.logger,
                        "fetchStoreName failed: " + e.getMessage());
            }
        });
    }

    /**
     * GET /store/theme - response: { "slug": { "product": "..." } }
     * Stores slug.product as productSlugPrefix.
     * Fallback: "product" kept if theme fetch fails.
     */
    public CompletableFuture<Void> fetchTheme() {
        // The same request pattern as fetchStoreName; only productSlugPrefix can change.
        return CompletableFuture.runAsync(() -> {
            try {
                AuthContext auth = buildAuth();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(buildUri("/store/theme", auth.timestamp))
                        .header("Authorization", auth.authHeader)
                        .header("Content-Type", "application/json")
                        .GET()
                        .build();

                HttpResponse<String> response =
                        httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    JsonObject json = gson.fromJson(response.body(), JsonObject.class);
                    if (json.has("slug") && !json.get("slug").isJsonNull()) {
                        // getAsJsonObject throws if slug is not an object; the catch below logs it
                        // and the prefix stays unchanged.
                        JsonObject slug = json.getAsJsonObject("slug");
                        if (slug.has("product") && !slug.get("product").isJsonNull()) {
                            productSlugPrefix = slug.get("product").getAsString();
                        }
                    }
                } else {
                    LogHelper.warning(plugin.logger,
                            "GET /store/theme returned " + response.statusCode());
                }
            } catch (Exception e) {
                LogHelper.warning(plugin.logger,
                        "fetchTheme failed: " + e.getMessage());
            }
        });
    }

    // ─── Products ─────────────────────────────────────────────────────────────

    /**
     * GET /store/products
     * then concurrently enriches each product via GET /store/product/{slug}.
     *
     * Mapped fields (list endpoint)::
     *   id              id
     *   name            name
     *   small_description description
     *   price           price
     *   slug            slug
     *   category        categoryId
     * Enriched fields (detail endpoint)::
     *   quantity        allowQuantityChoice
     */
    public CompletableFuture<List<Product>> getProducts() {
        // The future completes only after parseProducts has finished every per-product detail
        // request, so its result already carries the refined quantity flags.
        return CompletableFuture.supplyAsync(() -> {
            try {
                AuthContext auth = buildAuth();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(buildUri("/store/products", auth.timestamp))
                        .header("Authorization", auth.authHeader)
                        .header("Content-Type", "application/json")
                        .GET()
                        .build();

                HttpResponse<String> response =
                        httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    // parseProducts catches its own errors, so this path returns a list, possibly
                    // partial, rather than throwing.
                    return parseProducts(response.body());
                } else {
                    // Non-200 responses log the body and yield an empty list, so callers cannot
                    // tell an error from an empty catalogue.
                    LogHelper.error(plugin.logger,
                            "API error " + response.statusCode() + ": " + response.body());
                    return new ArrayList<>();
                }
            } catch (Exception e) {
                LogHelper.error(plugin.logger,
                        "Failed to fetch products: " + e.getMessage());
                return new ArrayList<>();
            }
        });
    }

    /**
     * GET /store/categories
     * Returns an empty list when the endpoint is unavailable.
     * Expected shape: { "categories": [...] }
     */
    public CompletableFuture<List<Category>> getCategories() {
        // Every failure, whether a status code or an exception, yields an empty list; on an
        // exception the message itself is not logged.
        return CompletableFuture.supplyAsync(() -> {
            try {
                AuthContext auth = buildAuth();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(buildUri("/store/categories", auth.timestamp))
                        .header("Authorization", auth.authHeader)
                        .header("Content-Type", "application/json")
                        .GET()
                        .build();

                HttpResponse<String> response =
                        httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    return parseCategories(response.body());
                } else {
                    LogHelper.warning(plugin.logger,
                            "Categories endpoint unavailable (code " + response.statusCode() + "), using fallback");
                    return new ArrayList<>();
                }
            } catch (Exception e) {
                LogHelper.warning(plugin.logger, "Categories endpoint unavailable, using fallback");
                return new ArrayList<>();
            }
        });
    }

    /**
     * Because the list is created before the try block, an error in the middle of the array
     * returns the categories already parsed, not an empty list.
     */
    private List<Category> parseCategories(String jsonResponse) {
        List<Category> categories = new ArrayList<>();
        try {
            JsonObject response = gson.fromJson(jsonResponse, JsonObject.class);
            // A body without "categories" is logged and returns an empty list.
            if (!response.has("categories")) {
                LogHelper.error(plugin.logger, "API response missing 'categories' field");
                return categories;
            }
            JsonArray categoriesArray = response.getAsJsonArray("categories");
            if (categoriesArray == null) return categories;

            for (int i = 0; i < categoriesArray.size(); i++) {
                JsonObject categoryJson = categoriesArray.get(i).getAsJsonObject();
                // id and name are required; a missing one makes get() return null, the call
                // throws, and parsing stops with the entries read so far.
                int id          = categoryJson.get("id").getAsInt();
                String name     = categoryJson.get("name").getAsString();
                // An absent display_name falls back to name.
                String displayName = categoryJson.has("display_name")
                        ? categoryJson.get("display_name").getAsString() : name;
                // parent_id uses 0 when it is absent or JSON null.
                int parentId    = categoryJson.has("parent_id") && !categoryJson.get("parent_id").isJsonNull()
                        ? categoryJson.get("parent_id").getAsInt() : 0;
                // hide is true only when the field is present, non-null and true.
                boolean hide    = categoryJson.has("hide") && !categoryJson.get("hide").isJsonNull()
                        && categoryJson.get("hide").getAsBoolean();
                categories.add(new Category(id, name, displayName, parentId, hide));
            }
        } catch (Exception e) {
            LogHelper.error(plugin.logger, "Failed to parse categories: " + e.getMessage());
        }
        return categories;
    }

    /**
     * As with parseCategories, the list exists before the try block, so a failure part-way returns
     * the products built so far, and those are not enriched from the detail endpoint.
     */
    private List<Product> parseProducts(String jsonResponse) {
        List<Product> products = new ArrayList<>();
        try {
            JsonObject response = gson.fromJson(jsonResponse, JsonObject.class);
            if (!response.has("products")) {
                LogHelper.error(plugin.logger, "API response missing 'products' field");
                return products;
            }
            JsonArray productsArray = response.getAsJsonArray("products");
            if (productsArray == null) return products;

            for (int i = 0; i < productsArray.size(); i++) {
                JsonObject productJson = productsArray.get(i).getAsJsonObject();

                // getAsInt also accepts a numeric string, and the result is stored as text; for
                // example 7 and "7" both become "7".
                String id   = String.valueOf(productJson.get("id").getAsInt());
                String name = productJson.get("name").getAsString();

                String description = productJson.has("small_description") && !productJson.get("small_description").isJsonNull()
                        ? productJson.get("small_description").getAsString() : "";

                // price is required; a missing field throws and stops the loop.
                double price = productJson.get("price").getAsDouble();

                // old_price and percent_off come from API directly
                Double  oldPrice   = productJson.has("old_price") && !productJson.get("old_price").isJsonNull()
                        ? productJson.get("old_price").getAsDouble()   : null;
                Integer percentOff = productJson.has("percent_off") && !productJson.get("percent_off").isJsonNull()
                        ? productJson.get("percent_off").getAsInt()    : null;

                // Example fallback: name "Diamond Sword!" becomes "diamond sword!", then each run
                // of characters other than a-z and 0-9 becomes one hyphen, giving "diamond-sword-"
                // with its trailing hyphen kept.
                String slug       = productJson.has("slug")
                        ? productJson.get("slug").getAsString()
                        : name.toLowerCase().replaceAll("[^a-z0-9]+", "-");

                // categoryId uses 0 when the field is absent.
                int categoryId   = productJson.has("category")
                        ? productJson.get("category").getAsInt() : 0;

                // Flags read from the GET /store/products response
                boolean status           = productJson.has("status")           ? productJson.get("status").getAsBoolean()           : true;
                // When absent, status defaults to true while subscription and featured default to
                // false.
                boolean subscription     = productJson.has("subscription")     ? productJson.get("subscription").getAsBoolean()     : false;
                boolean featured         = productJson.has("featured")         ? productJson.get("featured").getAsBoolean()         : false;
                // stock, periodNum, durationPeriodicity and productUrl stay null when the field is
                // absent or JSON null, so consumers must handle null.
                Integer stock            = productJson.has("stock") && !productJson.get("stock").isJsonNull()
                        ? productJson.get("stock").getAsInt() : null;
                boolean hide             = productJson.has("hide") && !productJson.get("hide").isJsonNull() && productJson.get("hide").getAsBoolean();
                Integer periodNum        = productJson.has("period_num") && !productJson.get("period_num").isJsonNull()
                        ? productJson.get("period_num").getAsInt() : null;
                String durationPeriodicity = productJson.has("duration_periodicity") && !productJson.get("duration_periodicity").isJsonNull()
                        ? productJson.get("duration_periodicity").getAsString() : null;
                String productUrl        = productJson.has("url") && !productJson.get("url").isJsonNull()
                        ? productJson.get("url").getAsString() : null;
                // Quantity choice is allowed unless the list response explicitly sends false; the
                // detail request below may still override it.
                boolean allowQuantityChoice = !productJson.has("allow_quantity_choice")
                        || productJson.get("allow_quantity_choice").isJsonNull()
                        || productJson.get("allow_quantity_choice").getAsBoolean();

                // currency is the value of the field at parse time, so it reflects whoami only if
                // fetchStoreName finished first; otherwise it is "EUR".
                Product product = new Product(
                        id, name, description, price,
                        oldPrice, percentOff, currency, // global (store level) - not per-product
                        slug, categoryId, status, subscription, featured,
                        stock, hide, periodNum, durationPeriodicity, productUrl,
                        allowQuantityChoice);

                products.add(product);
            }

            // Refine allowQuantityChoice from each product's detail endpoint ("quantity" field)
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            // One async task per product, all running at once on the common pool; each task
            // mutates only its own Product.
            for (Product product : products) {
                futures.add(CompletableFuture.runAsync(() -> {
                    try {
                        AuthContext auth = buildAuth();
                        HttpRequest req = HttpRequest.newBuilder()
                                .uri(buildUri("/store/product/" + product.getSlug(), auth.timestamp))
                                .header("Authorization", auth.authHeader)
                                .header("Content-Type", "application/json")
                                .GET().build();
                        HttpResponse<String> res =
                                httpClient.send(req, HttpResponse.BodyHandlers.ofString());

                        if (res.statusCode() == 200) {
                            JsonObject detail = gson.fromJson(res.body(), JsonObject.class);
                            if (detail.has("quantity") && !detail.get("quantity").isJsonNull()) {
                                // Overrides the list-level flag only when the detail response
                                // carries a non-null quantity; a non-200 response or a missing
                                // field keeps the earlier value.
                                product.setAllowQuantityChoice(detail.get("quantity").getAsBoolean());
                            }
                        }
                    } catch (Exception e) {
                        LogHelper.warning(plugin.logger,
                                "Failed to fetch details for " + product.getSlug() + ": " + e.getMessage());
                    }
                }));
            }
            // Each task catches its own exceptions, so join waits for all of them without
            // throwing, and a failed detail fetch only logs a warning.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        } catch (Exception e) {
            LogHelper.error(plugin.logger, "Failed to parse products: " + e.getMessage());
            // The stack trace goes to standard error, in addition to the logger message.
            e.printStackTrace();
        }
        return products;
    }

    // ─── Checkout ─────────────────────────────────────────────────────────────

    /**
     * Create a checkout cart and return the checkout URL.
     *
     * POST /store/checkout?store={store_id}
     * Body:
     *   {"products":[{"product_id":"...","quantity":1}],
     *    "store":"...",
     *    "player_name":"..."}
     *
     * Returns "ERROR_400" on a 400 response, a fallback URL on 404/405 or an
     * unexpected response, and null on other errors.
     */
    public CompletableFuture<String> createCartCheckout(Cart cart, String playerName) {
        // Returns one of four kinds of result: a checkout URL, a fallback cart URL, the
        // "ERROR_400" marker, or null for other statuses and for exceptions.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Build minimal API payload from cart items
                JsonObject payload = new JsonObject();
                JsonArray productsArray = new JsonArray();
                for (CartItem item : cart.getItems()) {
                    JsonObject itemObj = new JsonObject();
                    // The string id that parseProducts built from the numeric id is sent.
                    itemObj.addProperty("product_id", item.getProduct().getId());
                    itemObj.addProperty("quantity", item.getQuantity());
                    productsArray.add(itemObj);
                }
                payload.add("products", productsArray);
                payload.addProperty("store", storeId);
                // The body uses "Player" when the name is null or empty, but the playername
                // parameter added later encodes the raw value, where null becomes an empty string.
                payload.addProperty("player_name", playerName != null && !playerName.isEmpty() ? playerName : "Player");

                AuthContext auth = buildAuth();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(buildUri("/store/checkout?store=" + storeId, auth.timestamp))
                        .header("Authorization", auth.authHeader)
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload)))
                        .build();

                HttpResponse<String> response =
                        httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                // Both 200 and 201 are treated as a successful cart creation.
                if (response.statusCode() == 200 || response.statusCode() == 201) {
                    JsonObject responseJson = gson.fromJson(response.body(), JsonObject.class);
                    // cart_url may be top-level or nested under "data"; "url" as last resort
                    String extractedUrl = null;
                    // Lookup order is top-level cart_url, then data.cart_url, then url. A "data"
                    // value that is not an object throws, and the outer catch returns null.
                    if (responseJson.has("cart_url")) {
                        extractedUrl = responseJson.get("cart_url").getAsString();
                    } else if (responseJson.has("data")
                            && responseJson.getAsJsonObject("data").has("cart_url")) {
                        extractedUrl = responseJson.getAsJsonObject("data").get("cart_url").getAsString();
                    } else if (responseJson.has("url")) {
                        extractedUrl = responseJson.get("url").getAsString();
                    }
                    // A success status with no usable URL still gives the player a link, built
                    // from the cart contents.
                    if (extractedUrl == null || extractedUrl.isEmpty()) {
                        LogHelper.warning(plugin.logger,
                                "Unexpected checkout response: " + response.body());
                        return createFallbackCartUrl(cart, playerName);
                    }
                    // Example: "<cart url>/1" becomes "<cart url>/1?playername=Steve", while a URL
                    // that already holds "?" gets "&playername=Steve".
                    String sep = extractedUrl.contains("?") ? "&" : "?";
                    extractedUrl += sep + "playername=" + urlEncode(playerName);
                    return extractedUrl;
                } else if (response.statusCode() == 400) {
                    LogHelper.warning(plugin.logger,
                            "Checkout returned 400: " + response.body());
                    // A marker string instead of a URL, so the caller can tell a rejected cart
                    // apart from other failures.
                    return "ERROR_400";
                } else if (response.statusCode() == 404 || response.statusCode() == 405) {
                    LogHelper.warning(plugin.logger,
                            "Checkout endpoint returned " + response.statusCode() + ", using fallback URL");
                    // 404 and 405 are both taken to mean the checkout endpoint is not available,
                    // so the client-built cart URL is returned instead.
                    return createFallbackCartUrl(cart, playerName);
                } else {
                    LogHelper.error(plugin.logger,
                            "Checkout API error " + response.statusCode() + ": " + response.body());
                    // Any other status returns null, the same result as an exception below.
                    return null;
                }

            } catch (Exception e) {
                LogHelper.error(plugin.logger,
                        "Failed to create checkout: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Fallback URL used when the checkout endpoint is unavailable or returns no URL.
     * Format: storeUrl/shop?cart={slug}:{qty},{slug}:{qty}&playername={playername}
     */
    private String createFallbackCartUrl(Cart cart, String playerName) {
        // replaceAll("/$") removes only one trailing slash before "/shop" is added; an empty or
        // null storeUrl falls back to the fixed base URL.
        String base = (storeUrl != null && !storeUrl.isEmpty())
                ? storeUrl.replaceAll("/$", "") + "/shop"
                : "https://solrora.com/shop";
        StringBuilder url = new StringBuilder(base + "?cart=");
        List<CartItem> items = cart.getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem item = items.get(i);
            // Example: items with slug "a" qty 2 and slug "b" qty 1, and player "Bo Li", give
            // "...?cart=a:2,b:1&playername=Bo+Li". Slugs are appended without encoding, and an
            // empty cart leaves "?cart=" with nothing after it.
            url.append(item.getProduct().getSlug()).append(":").append(item.getQuantity());
            if (i < items.size() - 1) url.append(",");
        }
        if (playerName != null && !playerName.isEmpty()) {
            url.append("&playername=").append(urlEncode(playerName));
        }
        return url.toString();
    }

    /**
     * Ensure the store URL has a full https:// prefix and trailing slash stripped.
     * Handles raw subdomains ("myshop" -> "https://myshop.solrora.com"), bare domains
     * ("www.myshop.com" -> "https://www.myshop.com"), and already-full URLs.
     */
    private String normalizeStoreUrl(String raw) {
        // Null and empty strings are returned unchanged; storeUrl can then be empty, in which case
        // getStoreUrl gives "" and the fallback cart uses its fixed base.
        if (raw == null || raw.isEmpty()) return raw;
        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            // Values that already have a scheme are kept as given, apart from the removal of one
            // trailing slash.
            return raw.replaceAll("/$", "");
        }
        if (!raw.contains(".")) {
            // Raw subdomain -> build solrora URL
            return "https://" + raw + ".solrora.com";
        }
        // Bare domain (has dots but no scheme) – assume https
        return "https://" + raw.replaceAll("/$", "");
    }

    /**
     * Null becomes an empty string, so callers can append the result without a null check.
     */
    private String urlEncode(String value) {
        if (value == null) return "";
        try {
            // URLEncoder does form encoding, so a space becomes "+" rather than "%20".
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            // The charset-name overload declares a checked encoding exception; if it were thrown,
            // the raw value would be returned unencoded.
            return value;
        }
    }

}
