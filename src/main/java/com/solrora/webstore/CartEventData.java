/*
 * Holds one decoded cart event (an action, a product id and a quantity), read and written as
 * string values through CODEC.
 */
package com.solrora.webstore;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CartEventData {

    /**
     * Every key travels as a string. The Action setter runs CartAction.valueOf, so a name that
     * matches no constant makes decoding throw instead of leaving the action null. A null action
     * encodes as null.
     */
    public static final BuilderCodec<CartEventData> CODEC = BuilderCodec.builder(
        CartEventData.class, CartEventData::new)
        .append(
            new KeyedCodec<>("Action", Codec.STRING),
            (data, value) -> data.action = CartAction.valueOf(value),
            data -> data.action != null ? data.action.name() : null
        ).add()
        .append(
            new KeyedCodec<>("ProductId", Codec.STRING),
            (data, value) -> data.productId = value,
            data -> data.productId
        ).add()
        .append(
            new KeyedCodec<>("Quantity", Codec.STRING),
            (data, value) -> data.quantity = value,
            data -> data.quantity
        ).add()
        .build();

    private CartAction action;
    private String productId;
    /**
     * Quantity stays a raw string; callers must parse it and handle non-numeric text themselves.
     */
    private String quantity;

    public CartEventData() {
    }

    public CartAction getAction() {
        return action;
    }

    public void setAction(CartAction action) {
        this.action = action;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
