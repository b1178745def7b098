/*
 * Shows a player's shopping cart as a custom UI page and acts on its buttons for cart edits,
 * checkout, navigation and closing. build reads the player's cart from the plugin's cart manager,
 * fills the row list and total, and binds each button to an Action string, plus a ProductId for
 * row buttons. CartEventData.CODEC decodes these into the object given to handleDataEvent. Every
 * handler that changes the cart opens a fresh instance of this page, so the next build redraws
 * from the updated cart instead of patching the open UI. Checkout goes through the plugin API
 * asynchronously and returns to the world thread before it touches the page or sends messages.
 */
package com.solrora.webstore;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

/**
 * Holds no cart of its own; the cart is looked up by playerRef on each build and each event, so
 * every instance sees the cart manager's current state.
 */
public class SolroRaCartPage extends InteractiveCustomUIPage<CartEventData> {
    private final Main plugin;
    private final PlayerRef playerRef;
    /**
     * Product catalogue passed in by the store page; used only to resolve a product id when
     * raising a quantity and to hand on to each rebuilt cart page.
     */
    private final List<Product> allProducts;

    public SolroRaCartPage(PlayerRef playerRef, List<Product> allProducts, Main plugin) {
        // The player may dismiss the page; CartEventData.CODEC turns the Action and ProductId
        // entries bound in build into the event object passed to handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, CartEventData.CODEC);
        this.playerRef = playerRef;
        this.allProducts = allProducts;
        this.plugin = plugin;
    }

    @Override
    public void build(Ref<EntityStore> ref,
                      UICommandBuilder uiCommandBuilder,
                      UIEventBuilder uiEventBuilder,
                      Store<EntityStore> store) {
        uiCommandBuilder.append("SolroRa/CartPage.ui");

        // Fetched fresh on each build, so reopening the page after a change shows the new rows and
        // total.
        Cart cart = plugin.getCartManager().getCart(playerRef);
        buildCartList(uiCommandBuilder, uiEventBuilder, cart);

        uiCommandBuilder.set("#TotalLabel.Text", "TOTAL: " + cart.getFormattedTotal());

        // Each button sends only an Action string, and each string must match a case switched on
        // in handleDataEvent.
        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CheckoutButton",
                EventData.of("Action", "CHECKOUT"), false);

        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BackButton",
                EventData.of("Action", "BACK_TO_SHOP"), false);

        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClearButton",
                EventData.of("Action", "CLEAR_CART"), false);

        uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Action", "CLOSE"), false);
    }

    private void buildCartList(UICommandBuilder uiCommandBuilder,
                               UIEventBuilder uiEventBuilder,
                               Cart cart) {
        // Clearing first makes the i-th row appended below land at index i, which the #CartList[i]
        // selectors rely on.
        uiCommandBuilder.clear("#CartList");

        List<CartItem> items = cart.getItems();

        // An empty cart shows a single message row and binds no row events.
        if (items.isEmpty()) {
            uiCommandBuilder.append("#CartList", "SolroRa/EmptyCartMessage.ui");
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            CartItem item = items.get(i);
            Product product = item.getProduct();

            // The fixed row has no quantity label or plus/minus buttons, so those are only set and
            // bound below for products that allow a quantity choice.
            String rowUi = product.isAllowQuantityChoice()
                    ? "SolroRa/CartItemRow.ui"
                    : "SolroRa/CartItemRowFixed.ui";

            uiCommandBuilder.append("#CartList", rowUi);

            uiCommandBuilder.set("#CartList[" + i + "] #ItemNameLbl.Text", product.getName().toUpperCase());
            uiCommandBuilder.set("#CartList[" + i + "] #ItemPriceLbl.Text", item.getFormattedSubtotal());

            if (product.isAllowQuantityChoice()) {
                uiCommandBuilder.set("#CartList[" + i + "] #ItemQtyLbl.Text", String.valueOf(item.getQuantity()));
            }

            // Ícone visual
            String cartIcon = product.isSubscription()
                    ? "Rock_Gem_Sapphire"
                    : "Rock_Gem_Ruby";

            uiCommandBuilder.set("#CartList[" + i + "] #CartIcon.ItemId", cartIcon);

            // The buttons carry the product id, not the row index, so the handlers find the cart
            // item by id.
            if (product.isAllowQuantityChoice()) {
                uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CartList[" + i + "] #DecreaseBtn",
                        EventData.of("Action", "DECREASE_QUANTITY").append("ProductId", product.getId()), false);

                uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CartList[" + i + "] #IncreaseBtn",
                        EventData.of("Action", "INCREASE_QUANTITY").append("ProductId", product.getId()), false);
            }

            // Remove is bound on every row, whichever template it uses.
            uiEventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CartList[" + i + "] #RemoveBtn",
                    EventData.of("Action", "REMOVE_FROM_CART").append("ProductId", product.getId()), false);
        }
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref,
                                Store<EntityStore> store,
                                CartEventData eventData) {
        // Without a Player component the page manager can't be reached, so the event is logged and
        // dropped.
        Player player = store.getComponent(ref, Player.getComponentType());

        if (player == null) {
            LogHelper.error(plugin.logger, "Player not found in handleDataEvent");
            return;
        }

        // Looked up on each event rather than kept in a field, so handlers act on the cart
        // manager's current cart.
        Cart cart = plugin.getCartManager().getCart(playerRef);

        switch (eventData.getAction()) {
            case REMOVE_FROM_CART -> handleRemoveFromCart(ref, store, player, cart, eventData.getProductId());
            case INCREASE_QUANTITY -> handleIncreaseQuantity(ref, store, player, cart, eventData.getProductId());
            case DECREASE_QUANTITY -> handleDecreaseQuantity(ref, store, player, cart, eventData.getProductId());
            case CHECKOUT -> handleCheckout(ref, store, player, cart);
            case BACK_TO_SHOP -> handleBackToShop(ref, store, player);
            case CLEAR_CART -> handleClearCart(ref, store, player, cart);
            // CLOSE clears the page and leaves the cart untouched.
            case CLOSE -> player.getPageManager().setPage(ref, store, Page.None);
        }
    }

    private void handleRemoveFromCart(Ref<EntityStore> ref, Store<EntityStore> store, Player player, Cart cart, String productId) {
        cart.removeProduct(productId);
        // Opening a new page instance reruns build, which redraws rows and total from the edited
        // cart.
        player.getPageManager().openCustomPage(ref, store, new SolroRaCartPage(playerRef, allProducts, plugin));
    }

    private void handleCheckout(Ref<EntityStore> ref, Store<EntityStore> store, Player player, Cart cart) {
        // An empty cart never reaches the API, and the page stays open.
        if (cart.isEmpty()) {
            playerRef.sendMessage(MessageUtil.create("Your cart is empty!"));
            return;
        }

        // World and player name are captured here because the API reply arrives on another thread;
        // world.execute then hands the reply back to the world before any page or message call.
        World world = store.getExternalData().getWorld();
        String playerName = getPlayerName();

        plugin.getAPI().createCartCheckout(cart, playerName).thenAccept(result -> {
            world.execute(() -> {
                try {
                    // The result is the sentinel ERROR_400 for rejected items, a payment link on
                    // success, or null for other failures; in both failure cases the cart is kept
                    // so the player can edit it and retry.
                    if ("ERROR_400".equals(result)) {
                        playerRef.sendMessage(MessageUtil.create("One or more products in your cart are unavailable.").color("#e74c3c"));
                        playerRef.sendMessage(MessageUtil.create("Please review your cart and try again.").color("#f39c12"));
                    } else if (result != null) {
                        player.getPageManager().setPage(ref, store, Page.None);
                        // The total is formatted before clearCart runs, so the message shows the
                        // amount that was ordered.
                        playerRef.sendMessage(MessageUtil.create("ORDER CREATED! Total: " + cart.getFormattedTotal()).color("#2ecc71"));
                        playerRef.sendMessage(MessageUtil.create(">>> CLICK HERE TO PAY <<<").color("#3498db").link(result));
                        plugin.getCartManager().clearCart(playerRef);
                    } else {
                        playerRef.sendMessage(MessageUtil.create("Error creating order. Please try again.").color("#e74c3c"));
                    }
                } catch (Exception e) {
                    // clearCart is the last step of the success branch, so an exception caught
                    // here can leave the cart uncleared after the page was closed.
                    LogHelper.error(plugin.logger, "Failed to send payment link: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        });
    }

    private void handleBackToShop(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // Goes back through WebStoreGUI.openStore, which reloads categories and products from the
        // API and opens the first page with all categories.
        plugin.getGUI().openStore(playerRef, ref, store);
    }

    private void handleClearCart(Ref<EntityStore> ref, Store<EntityStore> store, Player player, Cart cart) {
        // Empties this cart object directly and redraws, unlike checkout, which clears through the
        // cart manager.
        cart.clear();
        player.getPageManager().openCustomPage(ref, store, new SolroRaCartPage(playerRef, allProducts, plugin));
    }

    private void handleIncreaseQuantity(Ref<EntityStore> ref, Store<EntityStore> store, Player player, Cart cart, String productId) {
        // The product is resolved from allProducts rather than from the cart item; an id missing
        // from that list does nothing and the page is not redrawn.
        Product product = allProducts.stream()
                .filter(p -> p.getId().equals(productId))
                .findFirst()
                .orElse(null);

        if (product != null) {
            // Adds one unit of the product; how it merges with the existing line is up to
            // Cart.addProduct.
            cart.addProduct(product, 1);
            player.getPageManager().openCustomPage(ref, store, new SolroRaCartPage(playerRef, allProducts, plugin));
        }
    }

    private void handleDecreaseQuantity(Ref<EntityStore> ref, Store<EntityStore> store, Player player, Cart cart, String productId) {
        CartItem item = cart.getItem(productId);

        if (item != null) {
            // A quantity above 1 drops by one (3 becomes 2); at 1 the line is removed rather than
            // set to 0. An id not in the cart changes nothing and skips the redraw.
            if (item.getQuantity() > 1) {
                cart.updateQuantity(productId, item.getQuantity() - 1);
            } else {
                cart.removeProduct(productId);
            }

            player.getPageManager().openCustomPage(ref, store, new SolroRaCartPage(playerRef, allProducts, plugin));
        }
    }

    private String getPlayerName() {
        return playerRef.getUsername();
    }
}
