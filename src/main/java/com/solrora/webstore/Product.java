/*
 * Immutable store product record, apart from the quantity-choice flag. It adds derived checks for
 * discount, stock and visibility, plus a price label for display. isVisible combines the hide
 * flag, the status and the stock, so a single call decides whether the product is listed.
 */
package com.solrora.webstore;

public class Product {

    private final String id;
    private final String name;
    private final String description;
    private final double price;
    /**
     * Nullable; null means there is no previous price and therefore no discount.
     */
    private final Double oldPrice;
    private final Integer percentOff;
    private final String currency;
    private final String slug;
    private final int categoryId;
    private final boolean status;
    private final boolean subscription;
    private final boolean featured;
    /**
     * Nullable; isInStock treats null as unlimited stock.
     */
    private final Integer stock;
    private final boolean hide;
    private final Integer periodNum;
    private final String durationPeriodicity;
    private final String productUrl;
    private boolean allowQuantityChoice;

    public Product(String id, String name, String description, double price, Double oldPrice,
                   Integer percentOff, String currency, String slug, int categoryId, boolean status,
                   boolean subscription, boolean featured, Integer stock, boolean hide,
                   Integer periodNum, String durationPeriodicity, String productUrl, boolean allowQuantityChoice) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.oldPrice = oldPrice;
        this.percentOff = percentOff;
        this.currency = currency;
        this.slug = slug;
        this.categoryId = categoryId;
        this.status = status;
        this.subscription = subscription;
        this.featured = featured;
        this.stock = stock;
        this.hide = hide;
        this.periodNum = periodNum;
        this.durationPeriodicity = durationPeriodicity;
        this.productUrl = productUrl;
        this.allowQuantityChoice = allowQuantityChoice;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSlug() {
        return slug;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isStatus() {
        return status;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public boolean isFeatured() {
        return featured;
    }

    public Integer getStock() {
        return stock;
    }

    public Double getOldPrice() {
        return oldPrice;
    }

    public Integer getPercentOff() {
        return percentOff;
    }

    public boolean isHide() {
        return hide;
    }

    public Integer getPeriodNum() {
        return periodNum;
    }

    public String getDurationPeriodicity() {
        return durationPeriodicity;
    }

    public boolean hasDiscount() {
        // A discount needs an old price strictly above the current one; an equal old price gives
        // none.
        return oldPrice != null && oldPrice > price;
    }

    public boolean isInStock() {
        // Null stock counts as available; a stock of 0 or less does not.
        return stock == null || stock > 0;
    }

    public boolean isVisible() {
        return !hide && status && isInStock();
    }

    public String getFormattedPrice() {
        String base;
        if (hasDiscount() && oldPrice != null) {
            // The percentage comes from percentOff, not from the two prices, and falls back to 0.
            // For example, 7.5 EUR with 20 off gives "7.50 EUR (-20%)". String.format uses the
            // default locale, so the decimal separator may be a comma.
            base = String.format("%.2f %s (-%d%%)", price, currency, percentOff != null ? percentOff : 0);
        } else {
            base = String.format("%.2f %s", price, currency);
        }
        // Only subscriptions with a non-empty periodicity get a period suffix; a null periodNum
        // counts as 1.
        if (subscription && durationPeriodicity != null && !durationPeriodicity.isEmpty()) {
            int num = periodNum != null ? periodNum : 1;
            if (num == 1) {
                return base + " / " + durationPeriodicity;
            }
            // The plural is made by appending "s". For example, periodNum 3 with "month" gives
            // "7.50 EUR / 3 months".
            return base + " / " + num + " " + durationPeriodicity + "s";
        }
        return base;
    }

    public boolean isAllowQuantityChoice() {
        return allowQuantityChoice;
    }

    public void setAllowQuantityChoice(boolean v) {
        this.allowQuantityChoice = v;
    }

    public String getProductUrl() {
        // An empty URL is returned as null, so callers need only a null check.
        return productUrl != null && !productUrl.isEmpty() ? productUrl : null;
    }

    @Override
    public String toString() {
        // For example, "Cape - 7.50 EUR".
        return name + " - " + getFormattedPrice();
    }
}
