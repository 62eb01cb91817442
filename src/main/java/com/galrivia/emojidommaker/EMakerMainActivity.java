/*
 * Hosts the app's screens as fragments in one container and switches between them, shows banner
 * and interstitial ads, and runs the in-app billing check for the no-ads product. onCreate keeps a
 * weak reference to the activity and, when offline, applies the premium flag stored earlier.
 * onPostResume starts billing setup until an inventory query has been issued. The setup and
 * inventory results go to readWritePrefs, which stores or loads the premium flag, passes it to the
 * application and calls init to show or hide ads and load the main fragment. mIsAlive is true
 * between onPostResume and onPause and controls whether fragments are committed. The screen
 * orientation is frozen during billing and released once a result arrives.
 */
package com.galrivia.emojidommaker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galrivia.emojidommaker.fragments.CroppingFragment;
import com.galrivia.emojidommaker.fragments.EditModeFragment;
import com.galrivia.emojidommaker.fragments.MainMakerFragment;
import com.galrivia.emojidommaker.fragments.SmileyContentFragment;
import com.galrivia.emojidommaker.fragments.TurnOffAdsFragment;
import com.galrivia.emojidommaker.util.IabHelper;
import com.galrivia.emojidommaker.util.IabResult;
import com.galrivia.emojidommaker.util.Inventory;
import com.galrivia.emojidommaker.util.Purchase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EMakerMainActivity extends AppCompatActivity {

	/**
	 * final
	 */
    private static final int BUY_PREMIUM_RC = 1001;
    /**
     * Product id of the no-ads purchase, used when launching the purchase, when checking the
     * inventory and when reading the price.
     */
    private static final String SKU_NO_ADS = "no_ads";

    /**
     * Fragment tags; TAG_MAIN is also looked up in onBackPressed to decide whether back closes the
     * app.
     */
    public static final String TAG_MAIN = "main";
    public static final String TAG_CROP = "crop";
    public static final String TAG_EDIT = "edit";
	public static final String TAG_NOADS = "noads";
    private static final String IS_PREMIUM = "is_premium";

    /**
     * These must match EMakerApplication so the counter read here is the one it increments at each
     * launch.
     */
    private static final String PREFS_APP_LAUNCH_COUNT_NAME = "prefs_app_launch_count_name";
    private static final String PREFS_APP_LAUNCH_COUNT_KEY = "prefs_app_launch_count_key";
    /**
     * An interstitial is requested when the launch count is a multiple of 3, which means the 3rd,
     * 6th and later such launches.
     */
    private static final int SHOW_INTERSTITIAL_ADS_COUNT_VALUE = 3;

    /**
	 * Member Variables
	 */
    private static WeakReference<EMakerMainActivity> mActivity;
    Handler mHandler;
	/**
	 * Set in onPostResume and cleared in onPause or by back on the main screen; while false,
	 * loadFragment does nothing.
	 */
	boolean mIsAlive;

	AdView mAdView;
	InterstitialAd interstitial;
	boolean mIsPremium;
	/**
	 * The fragment most recently passed to loadFragment; null until the first load and set back to
	 * null after a purchase so that init runs again.
	 */
	Fragment mCurrentFragment;

    IabHelper mHelper;
    String mPrice;
    /**
     * Once true, later resumes skip initBilling; it is set just before the inventory query is
     * sent.
     */
    boolean mQueryInventoryStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        mActivity = new WeakReference<>(this);
        mHandler = new Handler();
        mQueryInventoryStarted = false;

        // mIsAlive is still false here, so init only prepares the ad views, and the main fragment
        // is loaded by a later init call.
        boolean isOnline = isInternetConnection();
        if (!isOnline) {
            readWritePrefs(false);
        }
    }

    @Override
    protected void onResume() {

		super.onResume();
    }

	@Override
    protected void onPostResume() {

        // Set before billing starts so the setup callback and loadFragment treat the activity as
        // running.
        mIsAlive = true;
        // Billing is set up on each resume until the inventory query has started; its result
        // decides the premium state and the first fragment.
        if (!mQueryInventoryStarted) initBilling();

        super.onPostResume();
    }

	/**
	 * Locks the screen to the orientation it has now, and falls back to NOSENSOR when the
	 * orientation is neither portrait nor landscape.
	 */
	public void freezeScreenOrientation() {
		switch (this.getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				break;
		}
	}

	public void allowScreenRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public void loadFragment(Fragment fragment, boolean addToBackStack, String tag) {

		// When the activity has been collected, is not resumed or is finishing, the call returns
		// without changing mCurrentFragment.
		if (mActivity.get() == null || !mIsAlive || isFinishing()) {
			return;
		}
		FragmentTransaction ft =
				mActivity.get().getSupportFragmentManager().beginTransaction();

		mCurrentFragment = fragment;
		ft.replace(R.id.fragment_layout, fragment, tag);

		if(addToBackStack) {
			ft.addToBackStack(tag);
		}

        // Banner
        if ( (fragment instanceof TurnOffAdsFragment) || (fragment instanceof CroppingFragment) ) {
            // The banner is hidden for the cropping and turn-off-ads screens; it stays hidden
            // until a caller uses showAds.
            hideAds();
        }

		// At onResume() state and later
		if (mIsAlive) {
			// commitAllowingStateLoss still commits after the state has been saved; the change may
			// then be lost if the activity is recreated.
			ft.commitAllowingStateLoss();
		}
	}

    public void upgradeToPremium() {

		// When billing is not ready, the user gets a toast and the turn-off-ads button is enabled
		// again; otherwise the purchase result returns through onActivityResult with request code
		// 1001.
		if(mHelper == null || !mHelper.isSetupDone() ||
			!mHelper.isServiceAlive()) {
			if (mCurrentFragment instanceof TurnOffAdsFragment) {
				Toast toast = Toast.makeText(getApplicationContext(),
					R.string.billing_not_supported, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				((TurnOffAdsFragment) mCurrentFragment).enableButton();
			}
			return;
		}

        mHelper.launchPurchaseFlow(this, SKU_NO_ADS, BUY_PREMIUM_RC,
            mPurchaseFinishedListener);
    }

    public String getPrice() {
        return mPrice;
    }

    public boolean isAlive() {
        return mIsAlive;
    }

    public boolean isInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        // Any active network counts as online; whether it is actually connected is not checked.
        return info != null;
    }

	// Private Methods ==============================
	//
	private void hideAds() {
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}

	public void showAds() {
		if (mAdView != null) {
			mAdView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs only while no fragment is current. It finds the banner and either loads ads or hides
	 * them depending on mIsPremium, and loads the main fragment only when the activity is running.
	 */
	private void init() {

		if (mCurrentFragment == null) {

			mAdView = this.findViewById(R.id.adView);
			if (!mIsPremium) {
				initAds();
			}
			else {
				hideAds();
			}

			if (mIsAlive && mActivity.get() != null) {
                // Pop the top back stack entry
                mActivity.get().getSupportFragmentManager().
                        popBackStack();

				loadFragment(new MainMakerFragment(), false, TAG_MAIN);
			}
		}
	}

	private void initAds() {

		// Runs on every init that sets up ads, so the launch-count check for the interstitial
		// happens there as well.
		showFullScreenInterstitialAds();

		AdRequest adRequest = newAdRequest();

		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// When a banner finishes loading, the main or edit screen recomputes its layout
				// margins.
				if (mCurrentFragment != null && (mCurrentFragment instanceof MainMakerFragment ||
						mCurrentFragment instanceof EditModeFragment)) {
					((SmileyContentFragment) mCurrentFragment).resetLayoutMargins();
				}
			}
		});
	}

	/**
	 * With write true it stores the current mIsPremium; with write false it loads it, defaulting
	 * to false. In both cases it passes the flag to the application and calls init.
	 */
	private void readWritePrefs(boolean write) {

		// getPreferences uses a preference file private to this activity, which is separate from
		// the launch-count file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (write) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(IS_PREMIUM, mIsPremium);
			editor.commit();
		} else {
			mIsPremium = prefs.getBoolean(IS_PREMIUM, false);
		}

		// Put App state no ads here
		((EMakerApplication)getApplication()).setNoAds(mIsPremium);

		init();
	}

	@Override
	public void onBackPressed()
	{
		// Leaving from the main screen, or before any screen is loaded, marks the activity as no
		// longer running so no fragment is committed during exit.
		if (mCurrentFragment instanceof MainMakerFragment ||
				mCurrentFragment == null) {
			mIsAlive = false;
		}

		Fragment mainFragment = mActivity.get().getSupportFragmentManager()
								.findFragmentByTag(TAG_MAIN);
		// When the main fragment is visible, back ends the whole process instead of the normal
		// back navigation.
		if(mainFragment != null && mainFragment.isVisible()) {
			super.onPause();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			super.onBackPressed();
		}
	}

	// IAB Methods =====================================

	private void initBilling() {

		// The orientation stays frozen until a setup failure, an inventory failure, or an
		// inventory result that does not update the turn-off-ads button calls allowScreenRotation.
		freezeScreenOrientation();

		// The billing key is the five string resources joined in order, with no separator.
		String key = String.format("%s%s%s%s%s",
			this.getResources().getString(R.string.public_key_part1),
			this.getResources().getString(R.string.public_key_part2),
			this.getResources().getString(R.string.public_key_part3),
			this.getResources().getString(R.string.public_key_part4),
			this.getResources().getString(R.string.public_key_part5) );

		// Any earlier helper is disposed before it is replaced, because this method can run again
		// on a later resume.
		if (mHelper != null) mHelper.dispose();
		mHelper = new IabHelper(this, key);

		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				// If setup fails, the stored premium flag is used instead.
				if (!result.isSuccess()) {

					readWritePrefs(false);
					if (mCurrentFragment != null && !(mCurrentFragment instanceof TurnOffAdsFragment)) {
						EMakerMainActivity.this.allowScreenRotation();
					}
					return;
				}

				// These are checked again because the callback can arrive after a pause or after
				// the helper has changed.
				if (mIsAlive && !mQueryInventoryStarted && mHelper != null && mHelper.isSetupDone() &&
					mHelper.isServiceAlive()) {
					List<String> additionalSkuList = new ArrayList<>();
					additionalSkuList.add(SKU_NO_ADS);

					// The flag is set before the asynchronous call so that a resume before the
					// result arrives does not start setup again.
					mQueryInventoryStarted = true;
					mHelper.queryInventoryAsync(true, additionalSkuList,
						mGotInventoryListener);
				}
			}
		});
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
			new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

			// If the query fails, rotation is released and the stored premium flag is used.
			if (result.isFailure()) {
				EMakerMainActivity.this.allowScreenRotation();
				readWritePrefs(false);

				return;
			}

            boolean no_ads =
                inventory.hasPurchase(SKU_NO_ADS);
            // A successful query decides the premium state; readWritePrefs(true) then saves it and
            // applies it.
            mIsPremium = no_ads;

            readWritePrefs(true);

            // When the product details are missing, the price stays null.
            String no_adsPrice = inventory.getSkuDetails(SKU_NO_ADS) == null ? null :
                    inventory.getSkuDetails(SKU_NO_ADS).getPrice();

            mPrice = no_adsPrice;
            // With a known price while the turn-off-ads screen is shown, the button is updated and
            // the orientation stays frozen; in every other case rotation is released.
            if (mPrice != null && mCurrentFragment instanceof TurnOffAdsFragment) {
                ((TurnOffAdsFragment)mCurrentFragment).updateButtonText(mPrice);
            }
			else {
				EMakerMainActivity.this.allowScreenRotation();
			}
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
			new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result,
						Purchase purchase) {

			// The button is enabled again whether the purchase succeeded or not.
			if (mCurrentFragment instanceof TurnOffAdsFragment) {
				((TurnOffAdsFragment) mCurrentFragment).enableButton();
			}

			if (result.isFailure()) {
				return;
			}

			String sku = purchase.getSku();
			if(sku.equals(SKU_NO_ADS)) {

				// The change is posted to the handler created in onCreate, so it runs on the main
				// thread.
				mHandler.post( new Runnable() {
					@Override
					public void run() {
						mIsPremium = true;

						// Clearing the current fragment lets init run again, which hides the
						// banner now that the user is premium and reloads the main fragment.
						mCurrentFragment = null;
						readWritePrefs(true);
					}});

			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == BUY_PREMIUM_RC) {

			// The billing request code is passed to the helper first, and the default handling
			// runs only if the helper does not consume it.
			if (!mHelper.handleActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		mIsAlive = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {

		// The helper is disposed only when its setup has finished and its service is still alive.
		if(mHelper != null) {
			if(mHelper.isSetupDone()) {
				if(mHelper.isServiceAlive()) {

					mHelper.dispose();
					mHelper = null;
				}
			}
		}

		super.onDestroy();
	}

	// AdMob

    private void showFullScreenInterstitialAds() {

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_APP_LAUNCH_COUNT_NAME, Context.MODE_PRIVATE);
        int appLaunchCount = sharedPreferences.getInt(PREFS_APP_LAUNCH_COUNT_KEY, 0);

        // Examples: a count of 3 gives 3 % 3 == 0, so an ad is requested; a count of 4 is skipped;
        // the first launch, with a count of 1, is skipped.
        if (appLaunchCount % SHOW_INTERSTITIAL_ADS_COUNT_VALUE == 0) {
            initAdMobInterstitialAd();
        }
    }

    public void initAdMobInterstitialAd() {
        interstitial = new InterstitialAd(this);
        String adUnitId = getResources().getString(R.string.admob_interstitial_unit_id);
        interstitial.setAdUnitId(adUnitId);
        AdRequest adRequest = newAdRequest();

        interstitial.loadAd(adRequest);
        // The interstitial is shown as soon as it has loaded.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial.show();
            }
        });

    }

	/**
	 * Builds the request used by both the banner and the interstitial; the listed ids are
	 * registered as test devices.
	 */
	@NonNull
	private AdRequest newAdRequest() {
		return new AdRequest.Builder()
                .addTestDevice("FC733A78BD483A9AD3C29ADA6067C301")
                .addTestDevice("812077760CC979DC066442665572391E")
                .addTestDevice("7D2F6F298DA7CEB488D9FC54F24CE79F")
                .addTestDevice("CC874C35FFB44754C9EC7E404659517C")
                .addTestDevice("7EC6DC488BB45F5E8D89DF1A2B571B0F")
                .addTestDevice("1052B0CC9AC49145F6C6BF32C98D4083")
                .build();
	}

}
