package com.galrivia.emojidommaker.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of an item (JSON from its DETAILS_LIST): the item id and its price text,
 * already formatted by the store in the user's currency.
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String detailsJson) throws JSONException {
        JSONObject json = new JSONObject(detailsJson);
        // productId is required; one listing without it fails the whole details query.
        mSku = json.getString("productId");
        // Null, not an empty string, when the listing has no price.
        mPrice = json.optString("price", null);
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
