package com.galrivia.emojidommaker.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the user owns, read from the store's purchase data (JSON) once its signature has been
 * verified.
 */
public class Purchase {

    private final String mSku;

    Purchase(String purchaseData) throws JSONException {
        // A missing productId throws JSONException, which the helper turns into a failed result.
        mSku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return mSku;
    }
}
