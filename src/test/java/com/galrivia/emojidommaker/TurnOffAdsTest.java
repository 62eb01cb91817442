/*
 * Checks ad removal against the in-app billing service under Robolectric. Each test sets how the
 * billing bind behaves: StandInStore through AppStart.bindStore, a configured or overridden
 * StandInStore, no binding at all, or an unbindable action. It then launches the main activity and
 * reads the banner, the turn-off-ads menu item and button, and the "is_premium" flag. The helpers
 * open the turn-off-ads screen from the options menu, check whether its menu item is visible, and
 * open the preferences file the flag lives in.
 */
package com.galrivia.emojidommaker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Turning ads off, and the billing rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TurnOffAdsTest {

    /**
     * JUnit creates a new instance for every test, so this field is read again each time.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * The screen shows the store's price; buying ends unbought, the button comes back, ads stay.
     */
    @Test
    public void unpaidPurchaseKeepsAds() throws Exception {
        AppStart.bindStore(mApp);
        Activity activity = AppStart.launch(mApp);
        TextView banner = activity.findViewById(R.id.adView);
        // The text "Ad" marks a banner that shows ads; the premium test expects "" instead.
        assertEquals("Ad", banner.getText().toString());

        Button buy = openTurnOffAds(activity);
        // The price comes from StandInStore's details reply ("$0.99") and is appended after the
        // get_for_only string, separated by a space.
        assertEquals(activity.getString(R.string.get_for_only) + " $0.99", buy.getText().toString());
        assertEquals(View.GONE, banner.getVisibility());
        // StandInStore answers every buy request for an unowned item with "user cancelled", so the
        // button must be enabled again and getNoAds must stay false.
        buy.performClick();
        assertTrue(buy.isEnabled());
        assertFalse(((EMakerApplication) mApp).getNoAds());

        activity.onBackPressed();
        AppStart.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(turnOffAdsItemShown(activity));
    }

    /**
     * A start whose billing setup fails (no store answers the bind) reads the stored flag.
     */
    @Test
    public void storedPremiumFlagWhenBillingFails() throws Exception {
        // commit writes the flag synchronously, so it is stored before launch. Nothing is set up
        // to answer the bind here, so the billing setup fails and the stored flag decides the
        // result: the banner is empty and gone, and the menu item is hidden.
        premiumPrefs().edit().putBoolean("is_premium", true).commit();
        Activity activity = AppStart.launch(mApp);
        assertEquals("", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(turnOffAdsItemShown(activity));
    }

    /**
     * The store reports an owned item whose signature cannot be checked (the key is empty): it is
     * refused, and the store's answer replaces the stored flag.
     */
    @Test
    public void unverifiablePurchaseIsRefused() throws Exception {
        premiumPrefs().edit().putBoolean("is_premium", true).commit();
        // This store reports no_ads as owned. The checks below expect the app to refuse the
        // purchase: ads stay on, the menu item shows, and the flag is overwritten.
        StandInStore store = new StandInStore();
        store.setOwnedPurchase("no_ads", "{\"productId\":\"no_ads\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t\"}", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        // The action and package are mapped to a StandInStore component, so the app's bindService
        // call receives this store object.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        Activity activity = AppStart.launch(mApp);

        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
        assertTrue(turnOffAdsItemShown(activity));
        // The default is true, so this passes only if the app actually wrote false.
        assertFalse(premiumPrefs().getBoolean("is_premium", true));
    }

    /**
     * Back from another app: billing stays bound once, and the screen turns again.
     */
    @Test
    public void resumeKeepsOneBillingConnectionAndRotation() throws Exception {
        AppStart.bindStore(mApp);
        // setup runs create, start and resume; the wait holds until the activity asks for sensor
        // orientation.
        ActivityController<EMakerMainActivity> controller = Robolectric.buildActivity(EMakerMainActivity.class).setup();
        AppStart.idleUntil(() -> controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        controller.pause().resume();
        AppStart.idleUntil(() -> true);
        // After the pause and resume, exactly one connection may be bound, so resuming must not
        // bind billing a second time.
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, controller.get().getRequestedOrientation());
    }

    /**
     * The store sells no such item where the user is: no price, the button keeps its own text.
     */
    @Test
    public void noDetailsForTheItem() throws Exception {
        // This override answers OK with an empty DETAILS_LIST, so no price arrives and the button
        // keeps the turn_off_ads text.
        StandInStore store = new StandInStore() {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 0);
                reply.putStringArrayList("DETAILS_LIST", new ArrayList<>());
                return reply;
            }
        };
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        Activity activity = AppStart.launch(mApp);
        assertEquals(activity.getString(R.string.turn_off_ads), openTurnOffAds(activity).getText().toString());
    }

    /**
     * The store's service cannot be bound: the app goes on by its failed-setup branch, with ads,
     * and the buy button says billing is not available and comes back.
     */
    @Test
    public void noStoreService() throws Exception {
        // Binding this action fails, so the app takes its failed-setup branch. A tap on buy then
        // shows the billing_not_supported toast and leaves the button enabled.
        shadowOf(mApp).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        Activity activity = AppStart.launch(mApp);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

        Button buy = openTurnOffAds(activity);
        assertEquals(activity.getString(R.string.turn_off_ads), buy.getText().toString());
        buy.performClick();
        assertTrue(buy.isEnabled());
        assertEquals(activity.getString(R.string.billing_not_supported), ShadowToast.getTextOfLatestToast());
    }

    private SharedPreferences premiumPrefs() {
        // The file name and the "is_premium" key must match what the activity reads and writes.
        return mApp.getSharedPreferences("EMakerMainActivity", Context.MODE_PRIVATE);
    }

    private static Button openTurnOffAds(Activity activity) throws Exception {
        // performIdentifierAction fires the menu item as a selection would; the button appears
        // only after the queued work has run.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_turn_off_ads, 0);
        AppStart.idleUntil(() -> activity.findViewById(R.id.turn_off_ads_button) != null);
        return activity.findViewById(R.id.turn_off_ads_button);
    }

    private static boolean turnOffAdsItemShown(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(R.id.menu_turn_off_ads).isVisible();
    }
}
