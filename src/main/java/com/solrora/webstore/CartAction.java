/*
 * Lists the cart screen actions; CartEventData encodes each one by its constant name.
 */
package com.solrora.webstore;

public enum CartAction {
    ADD_TO_CART,
    REMOVE_FROM_CART,
    VIEW_CART,
    CHECKOUT,
    BACK_TO_SHOP,
    CLEAR_CART,
    OPEN_PAYMENT_LINK,
    INCREASE_QUANTITY,
    DECREASE_QUANTITY,
    CLOSE
}
