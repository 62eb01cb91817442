/*
 * Talks to the store's billing service through one bound connection that all calls share.
 * startSetup binds the service, and the connection callback asks whether in-app billing is
 * supported. Only a success there sets mSetupDone, which launchPurchaseFlow requires.
 * queryInventoryAsync reads the owned items page by page on its own thread, and optionally their
 * details, then posts the result to the main thread. launchPurchaseFlow records a request code and
 * listener that handleActivityResult later consumes once. mService is volatile because worker
 * threads read it while the main thread sets and clears it. dispose stops later callbacks and
 * unbinds.
 */
package com.galrivia.emojidommaker.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (version 3) for one-time ("inapp") items: binds
 * the service, queries owned items and prices, and runs the purchase flow. A purchase counts only
 * when its signature verifies against the app's public key.
 */
public class IabHelper {

    /**
     * Store response codes (see the billing service's contract) and the helper's own errors.
     */
    static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    /**
     * Because the helper's own errors are negative, IabResult.isSuccess treats every one of them
     * as a failure.
     */
    private static final int ERROR_REMOTE_EXCEPTION = -1;
    private static final int ERROR_BAD_RESPONSE = -2;
    private static final int ERROR_VERIFICATION_FAILED = -3;
    private static final int ERROR_SEND_INTENT_FAILED = -4;
    private static final int ERROR_NOT_SET_UP = -5;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * setPackage limits the bind to the store's package, so no other app's service can answer this
     * action.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final Logger logger = LoggerFactory.getLogger(IabHelper.class);

    private final Context mContext;
    private final String mPublicKey;
    private final Handler mMainHandler;
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;
    private ServiceConnection mServiceConn;
    /**
     * Copied into a local before use, so a concurrent unbind cannot turn it null between the check
     * and the call.
     */
    private volatile IInAppBillingService mService;

    /**
     * The purchase flow waiting for its activity result.
     */
    private int mPurchaseRequestCode;
    /**
     * A non-null listener marks a purchase flow as pending; starting a second flow replaces the
     * first one's listener.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * @param base64PublicKey the app's licence key (X.509, Base64) that signs its purchases
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Binding goes through the application context, so the helper holds no reference to the
        // caller's activity.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
        // Posts inventory results from the worker thread to the main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the store's billing service and asks whether it sells in-app items; the listener
     * hears the outcome on the main thread. No store bound means failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and no listener is called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not available");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, "Billing support answer");
                    } catch (RemoteException e) {
                        result = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service error");
                    }
                }
                // A failed support check unbinds right away, so a helper that did not set up holds
                // no binding and mService is null.
                mSetupDone = result.isSuccess();
                if (!mSetupDone) {
                    unbind();
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true here; launchPurchaseFlow then fails with ERROR_NOT_SET_UP,
                // and isServiceAlive reports false.
                mService = null;
            }
        };

        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        // When bindService fails, the listener is called on the caller's thread before startSetup
        // returns, rather than later on the main thread.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            unbind();
            IabResult result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "No store billing service");
            logDebug("Setup finished: " + result);
            listener.onIabSetupFinished(result);
        }
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isServiceAlive() {
        IInAppBillingService service = mService;
        return !mDisposed && service != null && service.asBinder().isBinderAlive();
    }

    /**
     * Reads the owned items (only those whose signature verifies) and, if asked, the details of
     * the owned items and of moreSkus, on a worker thread; the listener hears on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Each call starts a new thread, so two queries can run at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // The owned ids list is mutable, and moreSkus is appended to it as given. For
                    // example, owned ["a"] plus ["a","b"] gives ["a","a","b"], and the details map
                    // keeps one entry per id.
                    ArrayList<String> skus = queryPurchases(inventory);
                    result = new IabResult(RESPONSE_OK, "Inventory read");
                    if (querySkuDetails) {
                        if (moreSkus != null) {
                            skus.addAll(moreSkus);
                        }
                        result = querySkuDetails(inventory, skus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service error");
                } catch (BadResponseException e) {
                    // The exception carries the store's code or the helper's own error, which
                    // becomes the listener's result.
                    result = e.mResult;
                }

                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A dispose between the query and delivery drops the result, so no
                        // listener runs after dispose.
                        if (!mDisposed) {
                            logDebug("Inventory query finished: " + finalResult);
                            listener.onQueryInventoryFinished(finalResult, inventory);
                        }
                    }
                });
            }
        }, "IabHelper-inventory").start();
    }

    /**
     * Asks the store for the item's buy screen and starts it; its result comes back through
     * handleActivityResult. A refusal goes to the listener as a failure.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_NOT_SET_UP, "Billing not set up"), null);
            return;
        }
        try {
            // The developer payload is sent as an empty string.
            Bundle reply = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, "");
            int response = responseCode(reply);
            PendingIntent buyIntent = reply == null ? null : (PendingIntent) reply.getParcelable(BUY_INTENT);
            if (response != RESPONSE_OK || buyIntent == null) {
                // A store error keeps the store's code, for example 7 stays 7. An OK reply without
                // a buy intent becomes ERROR_BAD_RESPONSE.
                IabResult result = new IabResult(response != RESPONSE_OK ? response : ERROR_BAD_RESPONSE,
                        "Store refused to sell " + sku);
                logDebug("Purchase finished: " + result);
                listener.onIabPurchaseFinished(result, null);
                return;
            }
            // Both are stored before the buy screen starts, because handleActivityResult matches
            // the result against them.
            mPurchaseRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            // Clears any flow still pending, so a later activity result is not sent to a stale
            // listener.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE_EXCEPTION, "Billing service error"), null);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT_FAILED, "Could not start the buy screen"), null);
        }
    }

    /**
     * Ends a purchase flow with the buy screen's result. False when the result is not for the
     * flow this helper started.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or that arrive when no flow is pending, are left for
        // the activity to handle.
        if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so a second result with the same code returns false.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        int response = data == null ? ERROR_BAD_RESPONSE : responseCode(data.getExtras());
        // The activity result code is checked first. For example, RESULT_CANCELED with a store
        // response of 0 is still reported as RESPONSE_USER_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled");
        } else if (response != RESPONSE_OK) {
            result = new IabResult(response, "Purchase not completed");
        } else {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            // A purchase that fails verification is reported with a null Purchase.
            if (!verify(purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE))) {
                result = new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature not verified");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(RESPONSE_OK, "Purchase completed");
                } catch (JSONException e) {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Unreadable purchase data");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        // Setting the flags before unbinding makes the connection callback, posted inventory
        // results and serviceOrThrow all see the helper as disposed.
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
        unbind();
    }

    // Private Methods ==============================
    //
    private void unbind() {
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered, for example after a failed bind, so that case is ignored.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                // not bound
            }
            // Nulling the connection makes a second unbind, for example dispose after a failed
            // setup, do nothing.
            mServiceConn = null;
        }
        mService = null;
    }

    /**
     * Adds the verified purchases to the inventory (refusing the others) and returns all owned
     * item ids.
     */
    private ArrayList<String> queryPurchases(Inventory inventory)
            throws RemoteException, BadResponseException {
        // One service reference is used for every page of this query.
        IInAppBillingService service = serviceOrThrow();
        ArrayList<String> skus = new ArrayList<>();
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle reply = service.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continuationToken);
            checkResponse(reply, "Owned items not read");
            ArrayList<String> dataList = reply.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = reply.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Data and signatures are paired by index, so the two lists must have equal length.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new BadResponseException("Owned items list malformed");
            }
            for (int i = 0; i < dataList.size(); i++) {
                String purchaseData = dataList.get(i);
                // An item that fails verification is left out, but the rest of the query
                // continues.
                if (!verify(purchaseData, signatureList.get(i))) {
                    logger.warn("Purchase refused: signature not verified");
                    continue;
                }
                try {
                    Purchase purchase = new Purchase(purchaseData);
                    inventory.addPurchase(purchase);
                    skus.add(purchase.getSku());
                } catch (JSONException e) {
                    // One unreadable purchase ends the whole query with ERROR_BAD_RESPONSE.
                    throw new BadResponseException("Unreadable purchase data");
                }
            }
            // Paging goes on while the store returns a token; a null or empty token ends the loop.
            continuationToken = reply.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return skus;
    }

    private IabResult querySkuDetails(Inventory inventory, ArrayList<String> skus)
            throws RemoteException, BadResponseException {
        // For example, with nothing owned and moreSkus null, the store is not asked for details at
        // all.
        if (skus.isEmpty()) {
            return new IabResult(RESPONSE_OK, "No items to detail");
        }
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, skus);
        Bundle reply = serviceOrThrow().getSkuDetails(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, query);
        checkResponse(reply, "Item details not read");
        ArrayList<String> detailsList = reply.getStringArrayList(DETAILS_LIST);
        if (detailsList == null) {
            throw new BadResponseException("Item details missing");
        }
        try {
            for (String details : detailsList) {
                // Details added before an unreadable entry stay in the inventory, which is still
                // delivered, but with the failure result.
                inventory.addSkuDetails(new SkuDetails(details));
            }
        } catch (JSONException e) {
            throw new BadResponseException("Unreadable item details");
        }
        return new IabResult(RESPONSE_OK, "Inventory and item details read");
    }

    private IInAppBillingService serviceOrThrow() throws BadResponseException {
        IInAppBillingService service = mService;
        // After dispose, queries fail with ERROR_NOT_SET_UP even if a service reference is still
        // held.
        if (service == null || mDisposed) {
            throw new BadResponseException(new IabResult(ERROR_NOT_SET_UP, "Billing not set up"));
        }
        return service;
    }

    private void checkResponse(Bundle reply, String message) throws BadResponseException {
        int response = responseCode(reply);
        if (response != RESPONSE_OK) {
            throw new BadResponseException(new IabResult(response, message));
        }
    }

    /**
     * The store writes RESPONSE_CODE as an int (some versions as a long); none is a bad response.
     */
    private static int responseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        // Integer and Long values both pass as Number; for example, 0L gives 0. A null bundle or a
        // missing key gives ERROR_BAD_RESPONSE.
        return code instanceof Number ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }

    /**
     * True only when the data carries a valid SHA1withRSA signature by the app's public key; an
     * empty or unreadable key, data or signature never verifies.
     */
    private boolean verify(String purchaseData, String signature) {
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(purchaseData)
                || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded again on each call, and a bad key fails every verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase data exactly as the store sent
            // them.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | UnsupportedEncodingException e) {
            logger.warn("Signature check failed: " + e.getMessage());
            return false;
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            logger.debug(message);
        }
    }

    /**
     * A store reply that ends an inventory query with the given result.
     */
    private static class BadResponseException extends Exception {
        final IabResult mResult;

        /**
         * A message alone always means ERROR_BAD_RESPONSE.
         */
        BadResponseException(String message) {
            this(new IabResult(ERROR_BAD_RESPONSE, message));
        }

        BadResponseException(IabResult result) {
            // The exception message is the result's text, for example "Owned items list malformed
            // (response -2)".
            super(result.toString());
            mResult = result;
        }
    }
}
