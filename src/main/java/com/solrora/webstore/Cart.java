/*
 * Holds a shopping cart keyed by product id, keeping products in the order they were first added.
 * Adding a product that is already present merges it into one CartItem with a larger quantity.
 * Totals are computed on demand from the current items.
 */
package com.solrora.webstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cart {

    // product id -> item, in the order the products were added
    private final Map<String, CartItem> items = new LinkedHashMap<>();

    public List<CartItem> getItems() {
        // Returns a new list, so callers cannot add or remove cart entries through it, but the
        // CartItem objects are shared and their quantities can still be changed.
        return new ArrayList<>(items.values());
    }

    public CartItem getItem(String productId) {
        return items.get(productId);
    }

    public boolean contains(String productId) {
        return items.containsKey(productId);
    }

    public void addProduct(Product product, int quantity) {
        CartItem item = items.get(product.getId());
        // A repeated product grows the existing quantity instead of adding a second entry, e.g.
        // adding 2 and then 3 gives one item with quantity 5.
        if (item != null) {
            item.setQuantity(item.getQuantity() + quantity);
        } else {
            items.put(product.getId(), new CartItem(product, quantity));
        }
    }

    public void updateQuantity(String productId, int quantity) {
        // Ids not in the cart are ignored, and the given quantity replaces the old one as is.
        CartItem item = items.get(productId);
        if (item != null) {
            item.setQuantity(quantity);
        }
    }

    public void removeProduct(String productId) {
        items.remove(productId);
    }

    public void clear() {
        items.clear();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getTotalItems() {
        return items.values().stream().mapToInt(CartItem::getQuantity).sum();
    }

    public String getFormattedTotal() {
        double total = items.values().stream().mapToDouble(CartItem::getSubtotal).sum();
        // Uses the currency from the plugin's API rather than each product's currency, with two
        // decimals, e.g. a total of 12.5 is written as 12.50 followed by that currency.
        return String.format("%.2f %s", total, Main.getInstance().getAPI().getCurrency());
    }
}
