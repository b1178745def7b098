/*
 * Plugin entry point that, on start, builds the API client, the cart and category managers and the
 * GUI, then starts the delivery service. When the store hub is enabled, it registers the command
 * and fills the product and category cache synchronously. loadCache refreshes the same cache
 * asynchronously. Other classes read the cached lists and the managers through the getters.
 */
package com.solrora.webstore;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.solrora.solrora.SolroRaPlugin;

import java.util.ArrayList;
import java.util.List;

public class Main extends JavaPlugin {

    /**
     * Set in start, so getInstance returns null until the plugin has started.
     */
    private static Main instance;
    public HytaleLogger logger;
    private SolroRaAPI api;
    private WebStoreGUI gui;
    private CartManager cartManager;
    private CategoryManager categoryManager;
    private List<Product> cachedProducts = new ArrayList<>();
    private List<Category> cachedCategories = new ArrayList<>();
    private SolroRaPlugin deliveryService;

    public Main(JavaPluginInit init) {
        super(init);
    }

    @Override
    public void start() {
        instance = this;
        this.logger = getLogger();

        LogHelper.info(logger, "SolroRa WebStore starting...");

        api = new SolroRaAPI(this);
        cartManager = new CartManager(this);
        categoryManager = new CategoryManager(this);
        gui = new WebStoreGUI(this);

        // Command registration and cache loading happen only when the hub is enabled; the delivery
        // service starts either way.
        if (api.isStoreHubEnabled()) {
            try {
                getCommandRegistry().registerCommand(new WebStoreCommand(this));
            } catch (Exception e) {
                LogHelper.error(logger, "Failed to register command: " + e.getMessage(), e);
            }

            // Blocks start until the store name, theme, categories and products are fetched, so
            // the first command use already sees a filled cache.
            loadCacheBlocking();
        }

        deliveryService = new SolroRaPlugin(this);
        deliveryService.start();
    }

    @Override
    public void shutdown() {
        if (deliveryService != null) {
            deliveryService.stop();
        }
        LogHelper.info(logger, "SolroRa WebStore stopped.");
    }

    public void loadCache() {
        // Chains the four fetches so that each begins after the previous one completes. A failed
        // stage skips the later ones and leaves the previous cache unchanged.
        api.fetchStoreName().thenRun(() -> api.fetchTheme().thenRun(() ->
            api.getCategories().thenAccept(categories ->
                api.getProducts().thenAccept(products -> {
                    cachedProducts = products;
                    // An empty category list from the API falls back to placeholder categories
                    // built from product ids.
                    cachedCategories = categories.isEmpty() ? categoryManager.getCategoriesFromProducts(products) : categories;
                    categoryManager.setCategories(cachedCategories);
                    LogHelper.info(logger, "Cache loaded: " + cachedProducts.size() + " products, " + cachedCategories.size() + " categories");
                })
            )
        ));
    }

    private void loadCacheBlocking() {
        try {
            api.fetchStoreName().get();
            api.fetchTheme().get();
            List<Category> categories = api.getCategories().get();
            List<Product> products = api.getProducts().get();
            cachedProducts = products;
            cachedCategories = categories.isEmpty() ? categoryManager.getCategoriesFromProducts(products) : categories;
            categoryManager.setCategories(cachedCategories);
            LogHelper.info(logger, "Cache loaded: " + cachedProducts.size() + " products, " + cachedCategories.size() + " categories");
        } catch (Exception e) {
            LogHelper.error(logger, "Failed to load initial cache: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike the load paths, takes the categories as given, with no fallback when the list is
     * empty.
     */
    public void updateCache(List<Product> products, List<Category> categories) {
        this.cachedProducts = products;
        this.cachedCategories = categories;
        categoryManager.setCategories(categories);
    }

    public List<Product> getCachedProducts() {
        return cachedProducts;
    }

    public List<Category> getCachedCategories() {
        return cachedCategories;
    }

    public static Main getInstance() {
        return instance;
    }

    public SolroRaAPI getAPI() {
        return api;
    }

    public WebStoreGUI getGUI() {
        return gui;
    }

    public CartManager getCartManager() {
        return cartManager;
    }

    public CategoryManager getCategoryManager() {
        return categoryManager;
    }
}
