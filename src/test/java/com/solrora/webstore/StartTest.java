/*
 * Tests startup and shutdown without a joined player. It checks the config written on a first
 * start and which commands get registered. It also checks how the store cache loads when fields
 * are null, when categories are missing, and when store hub is off. Each test starts its own
 * server and stops it in a finally block, so a failed assertion still shuts the plugin down.
 */
package com.solrora.webstore;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @Test
    void firstStartCreatesConfigAndRegistersCommandsThenStops() throws Exception {
        // There is no config yet, so the plugin writes a default one with a placeholder key, and
        // the store API refuses that key.
        Server server = Server.start(null, store -> { });
        try {
            String out = server.output();
            assertTrue(out.contains("SolroRa WebStore starting..."));
            assertTrue(out.contains("Cache loaded: 0 products, 0 categories"), "the default key is refused");
            // The written config must hold exactly these four keys, no more and no fewer.
            assertEquals(Set.of("key", "store_hub", "request_interval_minutes", "webstore_msg"),
                    JsonParser.parseString(Files.readString(Server.DATA_DIR.resolve("config.json"))).getAsJsonObject().keySet());
            // shop typed at the console has no player to show a page to, so it is refused.
            server.type("shop").await("This command can only be used by players.");
            server.type("solrora deliver").await("Delivery check completed!");
            // webstore needs store information, and the store API refuses the default key, so the
            // command fails.
            server.type("webstore").await("Failed to fetch store information.");
        } finally {
            server.stop();
        }
        // type("stop") moved the mark, so this waits only for output printed after the stop.
        server.await("SolroRa WebStore stopped.");
    }

    @Test
    void startWithKeyLoadsTheStore() throws Exception {
        Server server = Server.start(Server.config(Server.KEY, true), store -> {
            JsonObject product = store.getAsJsonArray("products").get(0).getAsJsonObject();
            // Nulls the optional text and discount fields of the first product. The cache must
            // still count all 15 products.
            for (String field : new String[]{"small_description", "old_price", "percent_off"}) product.add(field, JsonNull.INSTANCE);
        });
        try {
            assertTrue(server.output().contains("Cache loaded: 15 products, 6 categories"));
        } finally {
            server.stop();
        }
    }

    @Test
    void storeWithoutCategoriesGetsThemFromItsProducts() throws Exception {
        // With an empty categories array, the plugin derives categories from the products and
        // arrives at the same 6.
        Server server = Server.start(Server.config(Server.KEY, true), store -> store.add("categories", new JsonArray()));
        try {
            assertTrue(server.output().contains("No categories from API, extracted 6 from products"));
            assertTrue(server.output().contains("Cache loaded: 15 products, 6 categories"));
        } finally {
            server.stop();
        }
    }

    @Test
    void storeHubOffLeavesStoreCommandAndCacheOut() throws Exception {
        Server server = Server.start(Server.config(Server.KEY, false), store -> { });
        try {
            // With store hub off, no cache is loaded and shop is not registered, but webstore
            // still works.
            assertFalse(server.output().contains("Cache loaded"));
            server.type("join Steve");
            server.type("Steve /shop").await("Unknown command: shop");
            server.type("Steve /webstore").await("Visit store at");
        } finally {
            server.stop();
        }
    }
}
