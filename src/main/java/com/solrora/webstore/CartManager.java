/*
 * Keeps one Cart per player UUID in memory. A cart is created lazily by getCart and dropped
 * through removeCart or cleanupEmptyCarts.
 */
package com.solrora.webstore;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CartManager {

    private final Main plugin;
    private final Map<UUID, Cart> carts;

    public CartManager(Main plugin) {
        this.plugin = plugin;
        this.carts = new HashMap<>();
    }

    public Cart getCart(PlayerRef playerRef) {
        UUID playerId = playerRef.getUuid();
        // computeIfAbsent makes repeated calls for the same player return the same Cart instance.
        return carts.computeIfAbsent(playerId, k -> new Cart());
    }

    public void clearCart(PlayerRef playerRef) {
        UUID playerId = playerRef.getUuid();
        // Uses get rather than getCart, so clearing a player who has no cart creates nothing.
        Cart cart = carts.get(playerId);
        if (cart != null) {
            cart.clear();
        }
    }

    public void removeCart(PlayerRef playerRef) {
        UUID playerId = playerRef.getUuid();
        carts.remove(playerId);
    }

    public int getActiveCartsCount() {
        return carts.size();
    }

    public void cleanupEmptyCarts() {
        carts.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }
}
