package com.solrora.webstore;

/**
 * Pairs one product with a changeable quantity and prices the line from them.
 */
public class CartItem {

    private final Product product;
    private int quantity;

    public CartItem(Product product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getSubtotal() {
        // Computed on each call, so a quantity change or a product price change shows up
        // immediately, e.g. price 2.5 and quantity 3 give 7.5.
        return product.getPrice() * quantity;
    }

    public String getFormattedSubtotal() {
        return String.format("%.2f %s", getSubtotal(), product.getCurrency());
    }
}
