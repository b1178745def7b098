/*
 * Tests order delivery against the store API's sample payments. The tests run the deliver command
 * from the console and read its output. They check which commands ran, the statuses posted back,
 * and the plugin's response.json state file. status reads the store data, which holds what was
 * posted. responseJson reads the plugin's per-payment record of each command's status. Together
 * they show that a command runs at most once, and that a failed or waiting command stays in the
 * state file so a later poll can try it again.
 */
package com.solrora.webstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.Universe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeliveryTest {

    /**
     * The deliver command prints this when it is done, so awaiting it means the whole run is in
     * the output.
     */
    private static final String DONE = "Delivery check completed!";
    private Server server;

    @AfterEach
    void stop() {
        server.stop();
    }

    /** The status the store API holds for a command of the sample payments (null: none posted). */
    private static String status(int cmdId) throws Exception {
        for (JsonElement payment : Server.storeData().getAsJsonArray("payments")) {
            for (JsonElement cmd : payment.getAsJsonObject().getAsJsonArray("cmds")) {
                JsonObject c = cmd.getAsJsonObject();
                if (c.get("id").getAsInt() == cmdId) return c.has("status") ? c.get("status").getAsString() : null;
            }
        }
        return null;
    }

    /**
     * A JSON object keyed by payment id, whose cmds object maps each command id to its status.
     */
    private static JsonObject responseJson() throws Exception {
        return JsonParser.parseString(Files.readString(Server.DATA_DIR.resolve("response.json"))).getAsJsonObject();
    }

    @Test
    void deliverRunsPendingCommandsPostsStatusesAndNeverRunsThemTwice() throws Exception {
        server = Server.connected(store -> { });
        // The player has not joined, so only the command that needs no online player may run.
        String out = server.type("solrora deliver").await(DONE);
        assertTrue(out.contains("[command] SolroRa: give Steve Rock_Gem_Ruby 5"));
        assertFalse(out.contains("broadcast"), "an unknown placeholder is refused");
        assertFalse(out.contains("say Welcome"), "a 'Must be online' command waits for its player");
        assertFalse(out.contains("perm group"), "{hytale_uuid} needs the player online");
        // Commands 2 and 3 do not run now, but they are still posted as Not Executed.
        assertEquals("Executed", status(1));
        assertEquals("Not Executed", status(2));
        assertEquals("Not Executed", status(3));

        // Command 1 is recorded as Executed, so a second run must not give the item again.
        assertFalse(server.type("solrora deliver").await(DONE).contains("give Steve"));
    }

    @Test
    void onlinePlayerGetsOnlineOnlyAndUuidCommandsAndPostedPaymentsAreCleanedFromState() throws Exception {
        server = Server.connected(store -> { });
        server.type("join Steve");
        // The only player on the server. The perm command is expected to carry their UUID in place
        // of its placeholder.
        String uuid = Universe.get().getPlayers().get(0).getUuid().toString();
        String out = server.type("solrora deliver").await(DONE);
        assertTrue(out.contains("[command] SolroRa: say Welcome to VIP, Steve!"));
        assertTrue(out.contains("[command] SolroRa: perm group add " + uuid + " vip"));
        assertEquals("Executed", status(4));
        // Every command of pay-1002 ran and was posted, so its entry is removed from the state.
        // pay-1001 stays because command 2 has not run.
        assertFalse(responseJson().has("pay-1002"), "fully executed, cleaned after the POST");
        assertEquals("Not Executed", responseJson().getAsJsonObject("pay-1001").getAsJsonObject("cmds").get("2").getAsString());
    }

    @Test
    void whatResponseJsonSaysRanIsSkipped() throws Exception {
        server = Server.connected(store -> { });
        // Seeds the state with command 1 as already run. Delivery must then skip it but still post
        // its status.
        Files.writeString(Server.DATA_DIR.resolve("response.json"), "{\"pay-1001\": {\"action\": \"purchase\", \"cmds\": {\"1\": \"Executed\"}}}");
        assertFalse(server.type("solrora deliver").await(DONE).contains("give Steve"));
        assertEquals("Executed", status(1), "a status not posted before is posted now");
    }

    @Test
    void giveIntoFullInventoryIsKeptForTheNextPoll() throws Exception {
        server = Server.connected(store -> { });
        // Replaces the server's give with a command that always replies that the inventory is
        // full, so the plugin sees the give fail.
        CommandManager.get().registerCommand(new AbstractCommand("give", "The server's give, with a full inventory") {
            @Override
            protected CompletableFuture<Void> execute(CommandContext context) {
                context.sendMessage(Message.raw("Inventory is full"));
                return CompletableFuture.completedFuture(null);
            }
        });
        assertTrue(server.type("solrora deliver").await(DONE).contains("Give command failed: insufficient inventory space"));
        // The failed give is stored as Not Executed, so the next delivery run tries it again.
        assertEquals("Not Executed", responseJson().getAsJsonObject("pay-1001").getAsJsonObject("cmds").get("1").getAsString());
        assertTrue(server.type("solrora deliver").await(DONE).contains("give Steve Rock_Gem_Ruby 5"), "retried");
    }
}
