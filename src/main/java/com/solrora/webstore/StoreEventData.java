/*
 * Holds one decoded store screen event: an action plus optional product index, product id, URL,
 * category id and category name, all decoded as strings by CODEC. It has getters only, so
 * instances get their values solely through the codec.
 */
package com.solrora.webstore;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class StoreEventData {

    /**
     * The Action value is turned into a StoreAction by valueOf, so an unknown name throws rather
     * than decoding; the other keys are copied unchanged.
     */
    public static final BuilderCodec<StoreEventData> CODEC = BuilderCodec.builder(
        StoreEventData.class, StoreEventData::new)
        .append(
            new KeyedCodec<>("Action", Codec.STRING),
            (data, value) -> data.action = StoreAction.valueOf(value),
            data -> data.action != null ? data.action.name() : null
        ).add()
        .append(
            new KeyedCodec<>("ProductIndex", Codec.STRING),
            (data, value) -> data.productIndex = value,
            data -> data.productIndex
        ).add()
        .append(
            new KeyedCodec<>("ProductId", Codec.STRING),
            (data, value) -> data.productId = value,
            data -> data.productId
        ).add()
        .append(
            new KeyedCodec<>("ProductUrl", Codec.STRING),
            (data, value) -> data.productUrl = value,
            data -> data.productUrl
        ).add()
        .append(
            new KeyedCodec<>("CategoryId", Codec.STRING),
            (data, value) -> data.categoryId = value,
            data -> data.categoryId
        ).add()
        .append(
            new KeyedCodec<>("@Category", Codec.STRING),
            (data, value) -> data.categoryName = value,
            data -> data.categoryName
        ).add()
        .build();

    private StoreAction action;
    /**
     * productIndex and categoryId stay strings; the receiver must parse them and cope with bad or
     * missing text.
     */
    private String productIndex;
    private String productId;
    private String productUrl;
    private String categoryId;
    private String categoryName;

    public StoreEventData() {
    }

    public StoreAction getAction() {
        return action;
    }

    public String getProductIndex() {
        return productIndex;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
