/*
 * Tests the console commands. Connect checks the key's format, stores the key and keeps the other
 * config values. The player commands send their link with the player's name attached. Each test
 * starts its own server and types lines as the console or as a joined player. Output is read only
 * from the last typed line onward.
 */
package com.solrora.webstore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandsTest {

    private Server server;

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void connectSavesTheKeyKeepsStoreHubAndConnects() throws Exception {
        // The placeholder key and store hub off are the starting point. Connecting must replace
        // only the key in config.json.
        server = Server.start(Server.config("YOUR_SECRET_KEY", false), store -> { });
        server.type("solrora connect " + Server.KEY).await("Tip4Serv is now connected!");
        JsonObject config = JsonParser.parseString(Files.readString(Server.DATA_DIR.resolve("config.json"))).getAsJsonObject();
        assertEquals(Server.KEY, config.get("key").getAsString());
        assertFalse(config.get("store_hub").getAsBoolean());
    }

    @Test
    void connectChecksTheKeyAndTheSender() throws Exception {
        // A null config starts the plugin with no config file, just as on a first start.
        server = Server.start(null, store -> { });
        server.type("solrora connect abc").await("Invalid SolroRa key format");
        // This key has the right three-part shape, so it gets past the format check, but the store
        // API refuses it.
        server.type("solrora connect 7s42.wrongPrivateKey.demoPublicKey").await("Failed to connect to SolroRa!");
        server.type("join Steve");
        // Connect and deliver may only be run from the console. A player typing them gets a
        // refusal.
        server.type("Steve /solrora connect " + Server.KEY).await("[to Steve] This command can only be executed from the server console.");
        server.type("Steve /solrora deliver").await("[to Steve] This command can only be executed from the server console.");
    }

    @Test
    void storeHubUsesTheNewKeyAfterConnect() throws Exception {
        server = Server.start(null, store -> { });
        server.type("solrora connect " + Server.KEY).await("Tip4Serv is now connected!");
        // Nothing is typed here, so the mark stays at the connect line and the wait covers the
        // cache reload that follows connect.
        server.await("Cache loaded: 15 products, 6 categories");
        server.type("join Steve");
        String page = server.type("Steve /shop").await(StorePageTest.PAGE_END);
        assertTrue(page.contains("SolroRaStorePage") && page.contains("#TitleLabel.Text = DEMO STORE"));
        // CUSTOM PET needs extra information, so adding it sends the player to its item page
        // instead of the cart.
        String out = server.type("Steve click " + StorePageTest.addButton(page, "CUSTOM PET")).await(">>> CLICK HERE TO SEE <<<");
        assertTrue(out.contains("[link: https://demo.solrora.com/item/custom-pet?playername=Steve]"));
    }

    @Test
    void webstoreGivesTheStoreLinkWithThePlayerName() throws Exception {
        server = Server.connected(store -> { });
        server.type("join Steve");
        server.type("Steve /webstore").await("[to Steve] Visit store at : https://demo.solrora.com/?playername=Steve"
                + " [link: https://demo.solrora.com/?playername=Steve]");
        // A console sender has no player name, so the link is sent without a playername parameter.
        server.type("webstore").await("[console] Visit store at : https://demo.solrora.com/ [link: https://demo.solrora.com/]");
    }
}
