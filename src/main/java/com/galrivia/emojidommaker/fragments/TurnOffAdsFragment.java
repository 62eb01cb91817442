/*
 * Screen offering the ad-free upgrade: a buy button starts the purchase through the main activity,
 * and an image is scaled and placed below it. The instance is retained, and the screen orientation
 * is frozen in onActivityCreated and released in onDetach. onDetach also shows ads again unless
 * the app has them turned off. updateButtonText, enableButton and disableButton act on the
 * inflated view, so they need onCreateView to have run.
 */
package com.galrivia.emojidommaker.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.EMakerMainActivity;
import com.galrivia.emojidommaker.R;

import java.lang.ref.WeakReference;

public class TurnOffAdsFragment extends Fragment{

    WeakReference<EMakerMainActivity> mActivity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_turn_off_ads, container, false);
        v.findViewById(R.id.turn_off_ads_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so repeated taps cannot start a second purchase; enableButton
                // turns it back on.
                v.setEnabled(false);
                ((EMakerMainActivity) getActivity()).upgradeToPremium();
            }
        });

        final ImageView noadsImageView = v.findViewById(R.id.noads_imageview);
        Resources resources = getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        Drawable drawable = resources.getDrawable(R.drawable.noads_image);
        // The cast assumes noads_image is a bitmap drawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        int drawableWidth = bitmap.getWidth();

        final int height = resources.getDisplayMetrics().heightPixels;

        // The image is only enlarged, never shrunk, and only in portrait or when the screen is
        // under 600 pixels tall. Example: a 1080-pixel-wide screen and a 720-pixel-wide image give
        // scale 1.5, so a 400-pixel-high image becomes 600.
        if (width > drawableWidth && (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || height < 600)) {

            float scale = (width / (float) drawableWidth);

            bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (drawableWidth * scale),
                    (int) (bitmap.getHeight() * scale), true);


        }

        final int bmHeight = bitmap.getHeight();
        noadsImageView.setImageBitmap(bitmap);
        ViewTreeObserver viewTreeObserver = noadsImageView.getViewTreeObserver();
        // Runs once before the first draw, when the parent's top is known. If the space from that
        // top to the screen bottom exceeds the image height, the image is pinned to the bottom of
        // its FrameLayout; with height 1920, top 200 and image 600, 1720 > 600, so it moves down.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int top = ((View)noadsImageView.getParent()).getTop();
                if (height-top>bmHeight) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) noadsImageView.getLayoutParams();
                    layoutParams.gravity = Gravity.BOTTOM;
                    noadsImageView.setLayoutParams(layoutParams);
                }
                noadsImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });



        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Retained so the instance survives activity recreation; the options menu is enabled so
        // the Up button reaches onOptionsItemSelected.
        setRetainInstance(true);
        setHasOptionsMenu(true);   //activates onOptionsItemSelected method
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState){

        mActivity = new WeakReference<EMakerMainActivity>((EMakerMainActivity)getActivity());
        // Paired with allowScreenRotation in onDetach.
        mActivity.get().freezeScreenOrientation();

        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(true);

        String price = ((EMakerMainActivity) getActivity()).getPrice();
        // Without a known price the button keeps its layout text; getView is already available
        // because onCreateView has run.
        if (price!=null) {
            updateButtonText(price);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }

        // Every menu item is reported as handled, but only Up does anything.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){

    }


    /** Shows the in-app item price on the buy button.
     */
    public void updateButtonText(String price){
        // Button text is the get_for_only string, a space, then the price.
        String text = String.format("%s %s", getString(R.string.get_for_only), price);

        Button buyButton = getView().findViewById(R.id.turn_off_ads_button);
        buyButton.setText(text);
    }

    public void enableButton(){
        Button buyButton = getView().findViewById(R.id.turn_off_ads_button);
        buyButton.setEnabled(true);
    }

    public void disableButton(){
        Button buyButton = getView().findViewById(R.id.turn_off_ads_button);
        buyButton.setEnabled(false);
    }


    @Override
    public void onDetach(){
        // Ads come back only if the app's no-ads flag is off.
        if (!((EMakerApplication) getActivity().getApplication()).getNoAds()){
            ((EMakerMainActivity)getActivity()).showAds();
        }
        mActivity.get().allowScreenRotation();
        super.onDetach();
    }
}
