/*
 * Stand-in for the store app's in-app billing service (version 3), bound by the host where a
 * phone would bind the installed store. It answers as the store does for a user who has paid for
 * nothing: billing supported, nothing owned, a listing with a price for each item asked, and a
 * buy request that ends unbought (user cancelled). Only a test's own call to setOwnedPurchase
 * makes it report an owned item, and the app still checks that item's signature.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The stand-in's price list: every item sells at this price, in US dollars.
     */
    private static final String PRICE = "$0.99";
    private static final long PRICE_MICROS = 990000L;
    private static final String CURRENCY = "USD";

    /**
     * Owned items: sku -> {purchase data, signature}.
     */
    private final Map<String, String[]> mOwned = new LinkedHashMap<>();

    /**
     * Test only: makes the store report the item as owned with the given purchase data (JSON) and
     * signature (Base64).
     */
    public synchronized void setOwnedPurchase(String sku, String purchaseData, String signature) {
        mOwned.put(sku, new String[]{purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || !ITEM_TYPE_INAPP.equals(type)) {
            return reply(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                // Lists every sku asked, even unknown ones, unlike the store, which lists only
                // items it sells.
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", ITEM_TYPE_INAPP)
                        .put("price", PRICE)
                        .put("price_amount_micros", PRICE_MICROS)
                        .put("price_currency_code", CURRENCY)
                        .put("title", sku)
                        .put("description", sku)
                        .toString());
            }
        } catch (JSONException e) {
            return reply(RESULT_ERROR);
        }
        Bundle reply = reply(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    /**
     * The user never pays here: an owned item is refused as owned, any other ends as cancelled,
     * with no buy screen.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        // An unowned item ends as cancelled with no BUY_INTENT, unlike the store, which answers OK
        // with a buy screen.
        return reply(mOwned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
                skus.add(owned.getKey());
                data.add(owned.getValue()[0]);
                signatures.add(owned.getValue()[1]);
            }
        }
        Bundle reply = reply(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    private static Bundle reply(int responseCode) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", responseCode);
        return reply;
    }
}
