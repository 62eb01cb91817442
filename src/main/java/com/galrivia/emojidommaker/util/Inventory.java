package com.galrivia.emojidommaker.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the verified purchases and the item details, by item id.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /**
     * Null when the store sent no details for the item.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    /**
     * Package-private: only the billing helper fills the inventory.
     */
    void addPurchase(Purchase purchase) {
        // Keyed by item id, so a later entry with the same id replaces the earlier one.
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuDetails.put(details.getSku(), details);
    }
}
