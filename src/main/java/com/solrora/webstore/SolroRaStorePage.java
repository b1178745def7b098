/*
 * Shows the shop catalogue as a paged, category-filtered custom UI page with a cart summary, and
 * turns button and dropdown events into cart additions or view changes. Each instance is a single
 * view: the category id (-1 for all) and page number are fixed at construction. Every navigation
 * builds a new instance through reopenPage, so build recomputes the filter, page bounds and cart
 * header. build reads the player's cart from the cart manager, fills the dropdown and the product
 * rows, and binds events whose Action strings StoreEventData.CODEC decodes for handleDataEvent.
 * Adding a product first asks the plugin API for a one-item checkout and acts only once that reply
 * is back on the world thread.
 */
package com.solrora.webstore;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SolroRaStorePage extends InteractiveCustomUIPage<StoreEventData> {
    /**
     * Rows per page; 60 visible products give ceil(60/28) = 3 pages holding 28, 28 and 4.
     */
    private static final int ITEMS_PER_PAGE = 28;

    private final List<Product> products;
    private final Main plugin;
    private final PlayerRef playerRef;
    /**
     * Category filter for this view; -1 means all categories, as set by the ALL entry and by the
     * initial open.
     */
    private final int selectedCategoryId;
    /**
     * Not final because build lowers it to the last page when it points past the end.
     */
    private int currentPage;
    private final List<Category> availableCategories;

    public SolroRaStorePage(PlayerRef playerRef, List<Product> products, Main plugin, int selectedCategoryId, int currentPage, List<Category> availableCategories) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, StoreEventData.CODEC);
        this.playerRef = playerRef;
        this.products = products;
        this.plugin = plugin;
        this.selectedCategoryId = selectedCategoryId;
        // Raises zero or negative page numbers to 1, so the initial -1 and a Previous press on
        // page 1 both land on page 1.
        this.currentPage = Math.max(1, currentPage);
        this.availableCategories = availableCategories;
    }

    @Override
    public void build(Ref<EntityStore> ref,
                      UICommandBuilder ui,
                      UIEventBuilder events,
                      Store<EntityStore> store) {

        ui.append("SolroRa/StorePage.ui");
        ui.set("#TitleLabel.Text", plugin.getAPI().getStoreName().toUpperCase());

        Cart cart = plugin.getCartManager().getCart(playerRef);
        int totalItems = cart.getTotalItems();
        // Reads "0 ITEM", "1 ITEM", or for example "5 ITEMS", with the count taken from
        // Cart.getTotalItems.
        ui.set("#CartItemCountLabel.Text", totalItems == 0 ? "0 ITEM" : totalItems + " ITEM" + (totalItems > 1 ? "S" : ""));
        ui.set("#CartTotalLabel.Text", cart.getFormattedTotal());
        ui.set("#CartPreviewLabel.Text", buildCartPreview(cart));

        buildCategoryDropdown(ui, events);

        List<Product> filtered = getFilteredProducts();
        // An empty filter still gives 1 page, so from and to are both 0 and an empty sublist is
        // shown instead of failing.
        int totalPages = Math.max(1, (int) Math.ceil(filtered.size() / (double) ITEMS_PER_PAGE));
        // Caps a Next press past the end; with the constructor's lower bound the page stays within
        // 1..totalPages.
        currentPage = Math.min(currentPage, totalPages);
        // Example: page 3 of 60 products gives from = 56 and to = min(84, 60) = 60, so four rows.
        int from = (currentPage - 1) * ITEMS_PER_PAGE;
        int to = Math.min(from + ITEMS_PER_PAGE, filtered.size());
        List<Product> page = filtered.subList(from, to);

        ui.set("#PageInfoLabel.Text", "Page " + currentPage + " / " + totalPages);
        buildProductList(ui, events, page, from);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#PrevPageButton",
                EventData.of("Action", "PREV_PAGE"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#NextPageButton",
                EventData.of("Action", "NEXT_PAGE"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#ViewCartButton",
                EventData.of("Action", "VIEW_CART"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                EventData.of("Action", "CLOSE"), false);
    }

    private void buildCategoryDropdown(UICommandBuilder ui, UIEventBuilder events) {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // ALL comes first and stays the selected value when no entry matches selectedCategoryId.
        entries.add(new DropdownEntryInfo(LocalizableString.fromString("ALL"), "ALL"));

        List<Category> topLevel = plugin.getCategoryManager().getTopLevelCategories().stream()
                .filter(c -> !c.isHide())
                .collect(Collectors.toList());

        // If the category manager has no visible top-level categories, the categories given to
        // this page are listed instead; subcategories are still looked up for each one.
        if (topLevel.isEmpty()) {
            topLevel = availableCategories.stream()
                    .filter(c -> !c.isHide())
                    .collect(Collectors.toList());
        }

        String selectedValue = "ALL";

        for (Category cat : topLevel) {
            String catName = cat.getDisplayName().toUpperCase();
            // Label and value are both the upper-cased display name, so the value sent on change
            // has to be matched against display names without regard to case.
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(catName), catName));

            if (cat.getId() == selectedCategoryId) {
                selectedValue = catName;
            }

            List<Category> subcats = plugin.getCategoryManager().getSubcategories(cat.getId());
            for (Category sub : subcats) {
                if (sub.isHide()) continue;

                String subName = sub.getDisplayName().toUpperCase();
                // A subcategory follows its parent with a two-space indent in the label only, not
                // in the value; hidden subcategories are skipped even when the parent is shown.
                entries.add(new DropdownEntryInfo(LocalizableString.fromString("  " + subName), subName));

                if (sub.getId() == selectedCategoryId) {
                    selectedValue = subName;
                }
            }
        }

        ui.set("#CategoryDropdown.Entries", entries);
        ui.set("#CategoryDropdown.Value", selectedValue);

        // On change the event carries the dropdown's current value under @Category, which reaches
        // handleSelectCategoryName as the category name.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#CategoryDropdown",
                EventData.of("Action", "SELECT_CATEGORY_NAME")
                        .append("@Category", "#CategoryDropdown.Value"),
                false);
    }

    private List<Product> getFilteredProducts() {
        // Hidden products are dropped before any category filter, so they appear in no view, not
        // even ALL.
        List<Product> visible = products.stream()
                .filter(Product::isVisible)
                .collect(Collectors.toList());

        if (selectedCategoryId == -1) {
            return visible;
        }

        // A category with subcategories is filtered as a parent through
        // filterProductsByParentCategory; a category without any uses the plain category filter.
        if (plugin.getCategoryManager().hasSubcategories(selectedCategoryId)) {
            return plugin.getCategoryManager().filterProductsByParentCategory(visible, selectedCategoryId);
        }

        return plugin.getCategoryManager().filterProductsByCategory(visible, selectedCategoryId);
    }

    private void buildProductList(UICommandBuilder ui, UIEventBuilder events, List<Product> pageItems, int offset) {
        Cart cart = plugin.getCartManager().getCart(playerRef);
        // Clearing first keeps the row index i equal to the #ProductList[i] selector index; i
        // counts within this page only.
        ui.clear("#ProductList");

        for (int i = 0; i < pageItems.size(); i++) {
            Product product = pageItems.get(i);

            // Subscriptions get their own row template and a sapphire icon; other products get the
            // standard row and a ruby icon.
            String uiFile = product.isSubscription()
                    ? "SolroRa/ProductItemSubscription.ui"
                    : "SolroRa/ProductItem.ui";

            ui.append("#ProductList", uiFile);
            ui.set("#ProductList[" + i + "] #ProductNameLbl.Text", product.getName().toUpperCase());
            ui.set("#ProductList[" + i + "] #ProductPriceLbl.Text", product.getFormattedPrice());

            String icon = product.isSubscription() ? "Rock_Gem_Sapphire" : "Rock_Gem_Ruby";
            ui.set("#ProductList[" + i + "] #ProductIcon.ItemId", icon);

            // Only products without a quantity choice are limited to one in the cart: once
            // present, their button is disabled and gets no binding, while quantity products stay
            // addable.
            boolean alreadyInCart = !product.isAllowQuantityChoice() && cart.contains(product.getId());

            if (alreadyInCart) {
                ui.set("#ProductList[" + i + "] #AddToCartBtn.Disabled", true);
            } else {
                events.addEventBinding(CustomUIEventBindingType.Activating,
                        "#ProductList[" + i + "] #AddToCartBtn",
                        EventData.of("Action", "ADD_TO_CART").append("ProductId", product.getId()),
                        false
                );
            }
        }
    }

    private String buildCartPreview(Cart cart) {
        // An empty cart gives a fixed message rather than an empty string.
        if (cart.isEmpty()) return "YOUR CART IS EMPTY";

        List<CartItem> items = cart.getItems();
        StringBuilder sb = new StringBuilder();
        // Shows at most three items, then a count; five items A, B (quantity 2), C, D, E give "A /
        // B x2 / C / +2 MORE".
        int max = Math.min(items.size(), 3);

        for (int i = 0; i < max; i++) {
            if (i > 0) sb.append(" / ");
            CartItem item = items.get(i);
            sb.append(item.getProduct().getName().toUpperCase());

            if (item.getQuantity() > 1) {
                sb.append(" x").append(item.getQuantity());
            }
        }

        if (items.size() > 3) {
            sb.append(" / +").append(items.size() - 3).append(" MORE");
        }

        return sb.toString();
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref,
                                Store<EntityStore> store,
                                StoreEventData eventData) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // Events for an entity without a Player component are ignored without logging.
        if (player == null) return;

        switch (eventData.getAction()) {
            case ADD_TO_CART -> handleAddToCart(ref, store, player, eventData.getProductId());
            case VIEW_CART -> handleViewCart(ref, store, player);
            case SELECT_CATEGORY_NAME -> handleSelectCategoryName(ref, store, player, eventData.getCategoryName());
            // Out-of-range page numbers are left to the new instance's constructor and build to
            // clamp.
            case PREV_PAGE -> reopenPage(ref, store, player, selectedCategoryId, currentPage - 1);
            case NEXT_PAGE -> reopenPage(ref, store, player, selectedCategoryId, currentPage + 1);
            case CLOSE -> player.getPageManager().setPage(ref, store, Page.None);
        }
    }

    private void handleAddToCart(Ref<EntityStore> ref, Store<EntityStore> store, Player player, String productId) {
        // Looked up in this page's full product list, not only the rows on the current page.
        Product product = products.stream()
                .filter(p -> p.getId().equals(productId))
                .findFirst()
                .orElse(null);

        if (product == null) {
            playerRef.sendMessage(MessageUtil.create("Product not found."));
            return;
        }

        // VALIDAÇÃO: Verifica se produto está ativo
        if (!product.isStatus()) {
            // An inactive product is refused before any API call.
            playerRef.sendMessage(MessageUtil.create("This product is currently unavailable.").color("#e74c3c"));
            return;
        }

        World world = store.getExternalData().getWorld();
        String playerName = getPlayerName();

        // Cria um carrinho temporário para validação no backend
        Cart tempCart = new Cart();
        // The one-unit cart holds only this product, so the API reply concerns it alone and the
        // player's real cart is not sent.
        tempCart.addProduct(product, 1);

        // Every add calls the API; the reply is handled on the world thread through world.execute,
        // using the world and player name captured above.
        plugin.getAPI().createCartCheckout(tempCart, playerName).thenAccept(result -> {
            world.execute(() -> {
                try {
                    // ERROR_400 closes the shop and, as the message states, sends the player to
                    // the product's web page instead of adding anything.
                    if ("ERROR_400".equals(result)) {
                        player.getPageManager().setPage(ref, store, Page.None);
                        String productUrl = buildProductPageUrl(product, playerName);
                        playerRef.sendMessage(MessageUtil.create("This product requires additional information.").color("#f39c12"));
                        playerRef.sendMessage(MessageUtil.create(">>> CLICK HERE TO SEE <<<").color("#3498db").link(productUrl));
                        return;
                    }

                    if (result == null) {
                        playerRef.sendMessage(MessageUtil.create("Error processing request. Please try again.").color("#e74c3c"));
                        return;
                    }

                    // For a subscription the reply is used directly as the payment link and
                    // nothing goes into the cart; for other products the reply is only checked for
                    // null, then one unit is added to the player's real cart.
                    if (product.isSubscription()) {
                        player.getPageManager().setPage(ref, store, Page.None);
                        playerRef.sendMessage(MessageUtil.create("ORDER CREATED! Total: " + product.getFormattedPrice()).color("#2ecc71"));
                        playerRef.sendMessage(MessageUtil.create(">>> CLICK HERE TO PAY <<<").color("#3498db").link(result));
                    } else {
                        plugin.getCartManager().getCart(playerRef).addProduct(product, 1);
                        // Reopens the same category and page so the header totals and the disabled
                        // add buttons refresh.
                        reopenPage(ref, store, player, selectedCategoryId, currentPage);
                    }
                } catch (Exception e) {
                    // Exceptions are logged without a stack trace and the view stays as it was.
                    LogHelper.error(plugin.logger, "Failed to process add to cart: " + e.getMessage());
                }
            });
        });
    }

    private String buildProductPageUrl(Product product, String playerName) {
        // The product's own URL wins; otherwise one is built from the store URL, and a fixed
        // default base is the last resort.
        String base = product.getProductUrl();

        if (base == null || base.isEmpty()) {
            String storeUrl = plugin.getAPI().getStoreUrl();

            if (storeUrl != null && !storeUrl.isEmpty()) {
                // One trailing slash is removed first, so a store URL "base/" with prefix "p" and
                // slug "vip" gives "base/p/vip".
                base = storeUrl.replaceAll("/$", "") + "/" + plugin.getAPI().getProductSlugPrefix() + "/" + product.getSlug();
            } else {
                base = "https://solrora.com/product/" + product.getSlug();
            }
        }

        // Uses & when the base already has a query string, so playername is always added as a
        // query parameter.
        String sep = base.contains("?") ? "&" : "?";
        return base + sep + "playername=" + urlEncode(playerName);
    }

    private String urlEncode(String value) {
        // Null becomes an empty value; encoding is form style, so a space becomes +, and any
        // encoding exception falls back to the raw name.
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private String getPlayerName() {
        return playerRef.getUsername();
    }

    private void handleSelectCategoryName(Ref<EntityStore> ref, Store<EntityStore> store, Player player, String categoryName) {
        // Null, blank or ALL after trimming resets to all categories on page 1.
        if (categoryName == null || categoryName.isBlank() || categoryName.trim().equals("ALL")) {
            reopenPage(ref, store, player, -1, 1);
            return;
        }

        String trimmed = categoryName.trim();

        // Only categories handed to this page can be resolved, and the first case-insensitive name
        // match wins; an unmatched name logs a warning and leaves the current view open.
        Category found = availableCategories.stream()
                .filter(c -> c.getDisplayName().equalsIgnoreCase(trimmed))
                .findFirst()
                .orElse(null);

        if (found != null) {
            // A new category always starts on page 1.
            reopenPage(ref, store, player, found.getId(), 1);
        } else {
            LogHelper.warning(plugin.logger, "Category not found for name: " + categoryName);
        }
    }

    private void reopenPage(Ref<EntityStore> ref, Store<EntityStore> store, Player player, int catId, int page) {
        // The product and category lists are passed on as they are, so paging and filtering don't
        // refetch from the API.
        player.getPageManager().openCustomPage(ref, store, new SolroRaStorePage(playerRef, products, plugin, catId, page, availableCategories));
    }

    private void handleViewCart(Ref<EntityStore> ref, Store<EntityStore> store, Player player) {
        // The full product list goes to the cart page, which uses it to look up products when a
        // quantity is raised.
        player.getPageManager().openCustomPage(ref, store, new SolroRaCartPage(playerRef, products, plugin));
    }
}
