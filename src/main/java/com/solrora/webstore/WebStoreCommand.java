/*
 * Registers a "shop" command that opens the store GUI for the player who runs it. Any other sender
 * only gets a message.
 */
package com.solrora.webstore;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

public class WebStoreCommand extends AbstractCommand {

    private final Main plugin;

    public WebStoreCommand(Main plugin) {
        super("shop", "Open the in-game store");
        this.plugin = plugin;
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext context) {
        // The pattern match both rejects non-player senders and binds the player reference used
        // below.
        if (!(context.sender() instanceof PlayerRef playerRef)) {
            context.sendMessage(MessageUtil.create("This command can only be used by players."));
            return CompletableFuture.completedFuture(null);
        }

        Ref<EntityStore> ref = playerRef.getReference();
        // Passes the player's entity reference together with the store it belongs to.
        plugin.getGUI().openStore(playerRef, ref, ref.getStore());
        // Returns an already completed future without waiting on anything openStore may start.
        return CompletableFuture.completedFuture(null);
    }
}
