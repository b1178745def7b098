/*
 * Loads categories and then products from the plugin API, refreshes the plugin's cache and opens
 * the shop page for a player.
 */
package com.solrora.webstore;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class WebStoreGUI {
    private final Main plugin;

    public WebStoreGUI(Main plugin) {
        this.plugin = plugin;
    }

    public void openStore(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            LogHelper.error(plugin.logger, "Player not found");
            return;
        }

        World world = store.getExternalData().getWorld();

        // Products are requested only after the categories future completes; both callbacks run
        // off the world thread, so messages and page changes go through world.execute.
        plugin.getAPI().getCategories().thenAccept(categories ->
                plugin.getAPI().getProducts().thenAccept(products -> {
                    // An empty product list ends here with a message, and the cache is not
                    // updated.
                    if (products.isEmpty()) {
                        world.execute(() -> playerRef.sendMessage(MessageUtil.create("Shop unavailable, please try again.")));
                        return;
                    }

                    // With no categories from the API, categories are derived from the products
                    // instead.
                    List<Category> finalCategories = categories.isEmpty() 
                            ? plugin.getCategoryManager().getCategoriesFromProducts(products) 
                            : categories;

                    plugin.updateCache(products, finalCategories);

                    // Opens with category -1 (all) and page -1, which the store page raises to
                    // page 1.
                    world.execute(() -> player.getPageManager().openCustomPage(ref, store,
                            new SolroRaStorePage(playerRef, products, plugin, -1, -1, finalCategories)
                    ));
                })
        );
    }
}
