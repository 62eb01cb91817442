/*
 * Handles the options menu of the smiley maker screen: it inflates the menu, enables share and
 * edit only while the fragment shows no watermark, and sends each selected item to a private
 * action. Save writes a temporary image and passes it to a cropping fragment, whose result comes
 * back through the CroppingResultListener callbacks. Share writes a temporary image and opens a
 * chooser. An AtomicBoolean guard keeps save, share and random generation from overlapping, and
 * every toast clears it. Counters kept in preferences, some by PopupDialogs and one in a separate
 * file here, decide when rating invitations, nag dialogs and interstitial ads appear.
 */
package com.galrivia.emojidommaker.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.EMakerMainActivity;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.CroppingResultListener;
import com.galrivia.emojidommaker.commons.NagScreens;
import com.galrivia.emojidommaker.commons.RandomModeOption;
import com.galrivia.emojidommaker.fragments.CroppingFragment;
import com.galrivia.emojidommaker.fragments.EditModeFragment;
import com.galrivia.emojidommaker.fragments.MainMakerFragment;
import com.galrivia.emojidommaker.fragments.RatingInvitationDialogFragment;
import com.galrivia.emojidommaker.fragments.TurnOffAdsFragment;
import com.galrivia.emojidommaker.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages the actions taken when clicking on an action bar item.
 */
public class MenuHandler implements CroppingResultListener {

    private final Logger logger = LoggerFactory.getLogger(MenuHandler.class);

    /**
     * Request code under which the share chooser is started with startActivityForResult.
     */
    private static final int REQUEST_CODE_SHARE_INTENT = 4;

    /**
     * Bundle keys under which saveState stores, and restoreState reads, the last saved and
     * temporary file paths.
     */
    private static final String LAST_SAVED_SMILEY = "last_saved_smiley";

    private static final String TEMP_FILE_PATH = "temp_file_path";
    /**
     * Key of a boolean in the activity's private preferences; when it is true, interstitial ads
     * are skipped, and it defaults to false.
     */
    private static final String IS_PREMIUM = "is_premium";

    /**
     * Temporary image that removeTempFile deletes after a successful crop; it survives recreation
     * through saveState and restoreState.
     */
    Uri mTempSmileyUri;

    MainMakerFragment mFragment;
    /**
     * Image written by doCrop and passed by path to the cropping fragment; it is null when the
     * last write failed.
     */
    File mLastSavedSmiley;
    /**
     * Guard shared by save, share and random generation: each returns at once while it is true.
     * showToastMessage, doCrop and setImageProcessingOperationInAction reset it.
     */
    AtomicBoolean mImageProcessingOperationInAction;

    /**
     * Cached by onCreateOptionsMenu so refreshActionsAvailability can toggle them later.
     */
    MenuItem mShareMenuItem;
    MenuItem mEditMenuItem;
    /**
     * Set by updateSaveShareCount, and true only when the last save or share happened with a
     * connection; read through shouldShowRatingInvitation.
     */
    boolean mShowRatingInvitationOnResume;

    /**
     * Launch counter kept in its own preferences file, separate from the PopupDialogs save/share
     * counter, and used only to pace interstitial ads.
     */
    private static final String PREFS_SAVE_SHARE_LAUNCH_COUNT_NAME = "prefs_save_share_launch_count_name";
    private static final String PREFS_SAVE_SHARE_LAUNCH_COUNT_KEY = "prefs_save_share_launch_count_key";
    private static final int SHOW_INTERSTITIAL_ADS_COUNT_VALUE = 5;

    /**
     * Created on the first qualifying display and reused afterwards.
     */
    RatingInvitationDialogFragment mRatingInvitationPopup;

    /**
     * Both flags start false, so no action is blocked and no rating popup is pending.
     */
    public MenuHandler(MainMakerFragment fragment) {
        this.mFragment = fragment;
        mShowRatingInvitationOnResume = false;
        mImageProcessingOperationInAction = new AtomicBoolean(false);
    }

    /**
     * Share and edit are enabled only when no watermark is shown; both items are cached for later
     * refreshes.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_main, menu);
        mShareMenuItem = menu.findItem(R.id.menu_share);
        mEditMenuItem = menu.findItem(R.id.menu_edit_mode);
        mShareMenuItem.setEnabled(!mFragment.isWatermarkShown());
        mEditMenuItem.setEnabled(!mFragment.isWatermarkShown());
    }

    /**
     * Hides and disables the turn-off-ads item once the application reports that ads are off;
     * otherwise the menu is left as inflated.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        if (((EMakerApplication) mFragment.getMainActivity().getApplication()).getNoAds()) {
            MenuItem item = menu.findItem(R.id.menu_turn_off_ads);
            item.setEnabled(false);
            item.setVisible(false);
        }
    }

    /**
     * Dispatches on the item id and logs after the action has run; ids not listed are ignored, and
     * nothing is returned, so the caller decides what to report as handled.
     */
    public void onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                saveSmiley();
                logger.info("onOptionsItemSelected() R.id.menu_save");
                break;
            case R.id.menu_share:
                shareSmiley();
                logger.info("onOptionsItemSelected() R.id.menu_share");
                break;
            case R.id.menu_edit_mode:
                startEditMode();
                logger.info("onOptionsItemSelected() R.id.menu_edit_mode");
                break;
            case R.id.menu_clear_all:
                clearAll();
                logger.info("onOptionsItemSelected() R.id.menu_clear_all");
                break;
            case R.id.menu_turn_off_ads:
                turnOffAds();
                logger.info("onOptionsItemSelected() R.id.menu_turn_off_ads");
                break;
            case R.id.menu_feedback:
                sendFeedback();
                logger.info("onOptionsItemSelected() R.id.menu_feedback");
                break;
            case R.id.menu_rate_app:
                rateApp();
                logger.info("onOptionsItemSelected() R.id.menu_rate_app");
                break;
            case R.id.menu_random_mode:
                createRandomSmiley();
                logger.info("onOptionsItemSelected() R.id.menu_random_mode");
                break;
        }
    }

    /**
     * Builds a random smiley by clearing the current one and adding one layer per chosen category.
     * Item ids are laid out in category order Body, Eyes, Mouth, Hair, Other, Accessories, so each
     * range starts at the sum of the counts before it. The guard prevents a second run while one
     * is in progress.
     */
    private void createRandomSmiley() {
        if (!mImageProcessingOperationInAction.get()) {
            mImageProcessingOperationInAction.set(true);

            HashMap<Category, Integer> itemsPerCategory = mFragment.getItemsPerCategory();

            // Clears the edits folder and the smiley before any layer is added.
            clearAll();

            Random random = new Random();

            // body
            int bodyId = getRandomNumber(0, itemsPerCategory.get(Category.Body), random);
            // layer 1 is skipped
            if(bodyId == MainMakerFragment.BITMAP_POSITION) {
                // The body draw is from 0 up to the Body count, exclusive, so a hit on
                // BITMAP_POSITION is shifted up by one.
                bodyId++;
            }
            mFragment.addLayerToSmiley(bodyId);

            // eyes
            int givenEnd = itemsPerCategory.get(Category.Body);
            // Eyes ids follow the body ids: with 10 bodies and 8 eyes the draw is from 10 to 17.
            int totalEnd = itemsPerCategory.get(Category.Eyes)
                    + givenEnd;
            int eyesId = getRandomNumber(givenEnd, totalEnd, random);
            mFragment.addLayerToSmiley(eyesId);

            // hair/stache
            int percentRoll = getRandomNumber(0, 100, random);
            // A roll of 0..99 picks the hair option: below 30 none (30%), 30..69 one plain hair
            // item (40%), 70..84 a moustache only (15%), 85..99 hair plus moustache (15%).
            int hairStacheOption;
            if (percentRoll < 30) {
                // put none
                hairStacheOption = RandomModeOption.none.ordinal();
            } else if (percentRoll >= 30 && percentRoll < 70) {
                // one won't hurt
                hairStacheOption = RandomModeOption.unique.ordinal();
            } else if (percentRoll >= 70 && percentRoll < 85) {
                // just a stache
                hairStacheOption = RandomModeOption.moustaches.ordinal();
            } else {
                // lots of hair
                hairStacheOption = RandomModeOption.both.ordinal();
            }

            // The Hair count includes the moustaches at its end, so plain hair is the range from
            // B+E+M up to the hair end minus the moustache count. With B=10, E=8, M=6, H=12 and 4
            // moustaches, plain hair is 24..31.
            if (hairStacheOption == RandomModeOption.unique.ordinal()) {
                givenEnd = itemsPerCategory.get(Category.Body)
                        + itemsPerCategory.get(Category.Eyes)
                        + itemsPerCategory.get(Category.Mouth);

                totalEnd = itemsPerCategory.get(Category.Hair)
                        + givenEnd
                        - itemsPerCategory.get(Category.Moustache);

                int hairStacheId = getRandomNumber(givenEnd, totalEnd, random);
                mFragment.addLayerToSmiley(hairStacheId);
            } else if (hairStacheOption == RandomModeOption.moustaches.ordinal()) {
                // Moustaches take the last Moustache-count ids of the hair range: 32..35 in the
                // same example.
                givenEnd = itemsPerCategory.get(Category.Body)
                        + itemsPerCategory.get(Category.Eyes)
                        + itemsPerCategory.get(Category.Mouth)
                        + itemsPerCategory.get(Category.Hair)
                        - itemsPerCategory.get(Category.Moustache);

                totalEnd = itemsPerCategory.get(Category.Moustache)
                        + givenEnd;

                int hairStacheId = getRandomNumber(givenEnd, totalEnd, random);
                mFragment.addLayerToSmiley(hairStacheId);
            } else if (hairStacheOption == RandomModeOption.both.ordinal()) {
                // Draws one plain hair item as in the single case, then one moustache from the ids
                // right after the plain hair.
                givenEnd = itemsPerCategory.get(Category.Body)
                        + itemsPerCategory.get(Category.Eyes)
                        + itemsPerCategory.get(Category.Mouth);

                totalEnd = itemsPerCategory.get(Category.Hair)
                        + givenEnd
                        - itemsPerCategory.get(Category.Moustache);

                int hairStacheId = getRandomNumber(givenEnd, totalEnd, random);
                mFragment.addLayerToSmiley(hairStacheId);


                // the moustaches follow the last plain-hair id
                givenEnd = totalEnd;

                totalEnd = itemsPerCategory.get(Category.Moustache)
                        + givenEnd;

                hairStacheId = getRandomNumber(givenEnd, totalEnd, random);
                mFragment.addLayerToSmiley(hairStacheId);
            }

            // mouth
            givenEnd = itemsPerCategory.get(Category.Body)
                    + itemsPerCategory.get(Category.Eyes);

            // Mouth ids lie between eyes and hair: 18..23 in the example.
            totalEnd = itemsPerCategory.get(Category.Mouth)
                    + givenEnd;

            int mouthId = getRandomNumber(givenEnd, totalEnd, random);
            mFragment.addLayerToSmiley(mouthId);

            // other
            boolean coinFlip = getRandomNumber(RandomModeOption.none.ordinal(), RandomModeOption.unique.ordinal() + 1, random) == RandomModeOption.unique.ordinal();
            // The draw runs from none's ordinal to unique's ordinal inclusive, and an other item
            // is added only when it lands on unique's ordinal.
            if (coinFlip) {
                // Other ids start right after the full hair range, moustaches included: 36 onward
                // in the example.
                givenEnd = itemsPerCategory.get(Category.Body)
                        + itemsPerCategory.get(Category.Eyes)
                        + itemsPerCategory.get(Category.Mouth)
                        + itemsPerCategory.get(Category.Hair);

                totalEnd = itemsPerCategory.get(Category.Other)
                        + givenEnd;

                int otherItemId = getRandomNumber(givenEnd, totalEnd, random);
                mFragment.addLayerToSmiley(otherItemId);
            }

            // accessories
            coinFlip = getRandomNumber(RandomModeOption.none.ordinal(), RandomModeOption.unique.ordinal() + 1, random) == RandomModeOption.unique.ordinal();
            // A second, independent draw of the same kind decides whether an accessory is added.
            if (coinFlip) {
                givenEnd = itemsPerCategory.get(Category.Body)
                        + itemsPerCategory.get(Category.Eyes)
                        + itemsPerCategory.get(Category.Mouth)
                        + itemsPerCategory.get(Category.Hair)
                        + itemsPerCategory.get(Category.Other);

                // Accessories end with the earrings, which are left out of this range.
                totalEnd = itemsPerCategory.get(Category.Accessories)
                        + givenEnd
                        - itemsPerCategory.get(Category.Earrings);

                int accessoriesItemId = getRandomNumber(givenEnd, totalEnd, random);
                mFragment.addLayerToSmiley(accessoriesItemId);
            }

            // Released only after every layer has been added.
            mImageProcessingOperationInAction.set(false);
        }
    }
    
    /**
     * Returns a number from start inclusive to end exclusive, swapping the bounds if they come in
     * reverse. Equal bounds give Random.nextInt a zero bound, which throws
     * IllegalArgumentException, so callers must pass a non-empty range.
     */
    private int getRandomNumber(int start, int end, Random generator) {
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }

        return start + generator.nextInt(end - start);
    }


    /**
     * Re-applies the watermark rule to share and edit; it does nothing before onCreateOptionsMenu
     * has cached the items.
     */
    public void refreshActionsAvailability() {
        if (mShareMenuItem != null && mEditMenuItem != null) {
            mShareMenuItem.setEnabled(!mFragment.isWatermarkShown());
            mEditMenuItem.setEnabled(!mFragment.isWatermarkShown());
        }
    }

    /**
     * Also releases the guard, so every path that shows a toast unblocks later save, share and
     * random actions.
     */
    private void showToastMessage(int stringResourceId) {
        mImageProcessingOperationInAction.set(false);
        Toast toast = Toast.makeText(mFragment.getMainActivity(),
                mFragment.getResources().getString(stringResourceId),
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Stores only the paths that are set; restoreState rebuilds the Uri and the File from them.
     */
    public void saveState(Bundle outState) {
        if (mTempSmileyUri != null) {
            outState.putString(TEMP_FILE_PATH, mTempSmileyUri.getPath());
        }

        if (mLastSavedSmiley != null) {
            outState.putString(LAST_SAVED_SMILEY, mLastSavedSmiley.getPath());
        }

        // Adds one fixed entry on every call, so this method never leaves outState empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }

    /**
     * A key that is absent leaves its field as it was.
     */
    public void restoreState(Bundle savedInstanceState) {
        String path = savedInstanceState.getString(TEMP_FILE_PATH);
        if (path != null) {
            mTempSmileyUri = Uri.fromFile(new File(path));
        }

        path = savedInstanceState.getString(LAST_SAVED_SMILEY);
        if (path != null) {
            mLastSavedSmiley = new File(path);
        }
    }

    public boolean shouldShowRatingInvitation() {
        return mShowRatingInvitationOnResume;
    }

    public void setShouldShowRatingInvitation(boolean shouldShow) {
        mShowRatingInvitationOnResume = shouldShow;
    }

    /**
     * Lets callers outside this class set or release the same guard used by save, share and random
     * generation.
     */
    public void setImageProcessingOperationInAction(boolean value) {
        mImageProcessingOperationInAction.set(value);
    }

    /**
     * Counts the save before cropping starts, then passes control to doCrop, which releases the
     * guard once the cropping fragment is loaded.
     */
    private void saveSmiley() {
        // don't do anything if already processing and saving
        if (!mImageProcessingOperationInAction.get()) {

            // don't enable this option with watermark shown
            // though it shouldn't even be enabled, this is just a double lock
            if (!mFragment.isWatermarkShown()) {
                mImageProcessingOperationInAction.set(true);
                updateSaveShareCount();
                doCrop();
            } else {
                showToastMessage(R.string.save_not_enabled);
            }

        }
    }

    /**
     * Writes the smiley to a temporary file, turns it into a Uri through Utils.getUri and opens a
     * chooser for a PNG; the result returns to the fragment under REQUEST_CODE_SHARE_INTENT.
     */
    private void shareSmiley() {
        if (!mImageProcessingOperationInAction.get()) {
            if (!mFragment.isWatermarkShown()) {
                mImageProcessingOperationInAction.set(true);
                updateSaveShareCount();
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    Uri tempFile = Utils.getUri(
                            BitmapUtils.saveTempFile(mFragment.getSmileyContent(), mFragment.getMainActivity(), true),
                                    mFragment.getActivity());
                    sharingIntent.setType("image/png");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, tempFile);
                    sharingIntent.putExtra(Intent.EXTRA_TITLE, "This smiley was made in Emojidom Maker");
                    mFragment.startActivityForResult(
                            Intent.createChooser(sharingIntent, "Share via:"),
                            REQUEST_CODE_SHARE_INTENT);

                    // the operation is considered finished once the chooser is started
                    mImageProcessingOperationInAction.set(false);
                } catch (IOException|XmlPullParserException e) {

                    // On a write or parse failure the toast also releases the guard set above.
                    showToastMessage(R.string.save_failed);
                }
            } else {
                showToastMessage(R.string.save_not_enabled);
            }

        }
    }

    /**
     * Opens edit mode only while no watermark is shown; otherwise a toast explains why it is
     * unavailable.
     */
    private void startEditMode() {
        if (!mFragment.isWatermarkShown()) {
            mFragment.getMainActivity().loadFragment(
                    new EditModeFragment(), true, "edit");
        } else {
            showToastMessage(R.string.save_not_enabled);
        }
    }

    /**
     * Called both from the menu and at the start of random generation.
     */
    private void clearAll() {
        BitmapUtils.clearEditsFolder(mFragment.getMainActivity());
        mFragment.clearSmiley();
    }

    private void turnOffAds() {
        mFragment.getMainActivity().loadFragment(
                new TurnOffAdsFragment(), true, "noads");
    }

    /**
     * Opens a mail composer through ACTION_SENDTO with a mailto Uri built from the address
     * resource, plus a subject taken from resources.
     */
    public void sendFeedback() {
        Resources resources = mFragment.getResources();

        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", resources.getString(R.string.feedback_email_address), null));
        email.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.feedback_subject));
        mFragment.startActivity(email);
    }

    /**
     * Points a VIEW intent at the market details page for this app's package name.
     */
    public void rateApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + mFragment.getMainActivity().getPackageName()));
        mFragment.startActivity(intent);
    }

    /**
     * Writes the smiley to a temporary file, then opens CroppingFragment on that path with the
     * maker fragment as its target; cropping reports back through onCroppingSuccess or
     * onCroppingFail.
     */
    private void doCrop() {

        // first save bitmap to temp largish size
        try {
            mLastSavedSmiley = BitmapUtils.saveTempFile(mFragment.getSmileyContent(),
                    mFragment.getMainActivity(), false);
        } catch (IOException|XmlPullParserException e) {
            // Cleared so the check below skips cropping after a failed write.
            mLastSavedSmiley = null;
            showToastMessage(R.string.save_failed);
        }

        // don't start cropping if there is no saved file
        if (mLastSavedSmiley != null) {
            // begin actual cropping operation
            CroppingFragment cf =
                    CroppingFragment.newInstance(mLastSavedSmiley.getPath());
            cf.setTargetFragment(mFragment, 0);
            mFragment.getMainActivity().loadFragment(cf, true, "crop");
        }

        // The guard is released once the fragment is loaded, not when cropping finishes.
        mImageProcessingOperationInAction.set(false);
    }

    /**
     * Deletes the file at mTempSmileyUri if it exists; the Uri field itself is kept.
     */
    private void removeTempFile() {
        if (mTempSmileyUri != null) {
            File tempFile = new File(mTempSmileyUri.getPath());
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Keeps track of the number of times the user saved or shared the smiley.
     * Thew number are updated at the time when the action is fired, not after, for
     * correct UI feedback at resume time.
     */
    private void updateSaveShareCount() {
        EMakerMainActivity activity = mFragment.getMainActivity();

        // Net effect: +1 with a connection and 0 without, because the offline branch subtracts the
        // same 1.
        PopupDialogs.setSaveShareCount(
                activity, PopupDialogs.getSaveShareCount(activity) + 1);

        if (activity.isInternetConnection()) {

            /** This is for determining whether the popup will be shown when resuming the
             * app, or not. It is set to 'false' when no Internet Connection.
             */
            mShowRatingInvitationOnResume = true;
        } else {
            mShowRatingInvitationOnResume = false;

            // if the device is NOT connected to the Internet, DON'T show the popup
            // and DON'T increase the counter for the NO INTERNET CONNECTION launches, which
            // don't count
            PopupDialogs.setSaveShareCount(
                    activity, PopupDialogs.getSaveShareCount(activity) - 1);
        }
    }

    /**
     * Conditionally displays a rating invitation popup dialog, based on whether the popup
     * is not disabled. Also checks the number of times the action was used,
     * stored in preferences, displaying the popup only if the counter
     * is a multiple of the rating invitation count.
     */
    public void displayRatingInvitationDialog() {
        AppCompatActivity activity = mFragment.getMainActivity();

        // Check the permanent preferences against the popup being disabled.
        // Otherwise, display it.

        if (PopupDialogs.isRatingInvitationEnabled(activity)) {

            // Get the counter from the permanent preferences.
            // Display the popup ONLY if the counter has a predefined value.
            if (PopupDialogs.getSaveShareCount(activity) % PopupDialogs.RATING_INVITATION_COUNT == 0) {
                // Reached on counts 0, 15, 30 and so on, since RATING_INVITATION_COUNT is 15; the
                // popup instance is created once and reused.
                if (mRatingInvitationPopup == null) {
                    mRatingInvitationPopup = new RatingInvitationDialogFragment();
                    mRatingInvitationPopup.setTargetFragment(mFragment, 0);
                }
                // Shown through a fresh transaction on the activity's support fragment manager
                // under the tag "rating".
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                mRatingInvitationPopup.show(ft, "rating");
            }
        }
    }

    /**
     * Does nothing once ads are off. Up to FOURTH.count, the dialog for the exact matching count
     * is shown. Above it, a dialog appears at FOURTH.count plus each multiple of FIFTH.count.
     */
    public void displayNagScreenIfNeeded() {
        AppCompatActivity activity = mFragment.getMainActivity();

        if (!((EMakerApplication) activity.getApplication()).getNoAds()) {
            int counter = PopupDialogs.getSaveShareCount(activity);

            if (counter > NagScreens.FOURTH.count) {
                // each fifth count display nag screen
                int remainder = (counter - NagScreens.FOURTH.count) % NagScreens.FIFTH.count;

                if (remainder == 0) {
                    displayNagScreen(NagScreens.FIFTH);
                }
            } else {
                // A null result means no nag screen matches this count, and nothing is shown.
                NagScreens nagScreen = NagScreens.findByCount(counter);

                // display nag screen if counter is first, second, third, fourth, and don't display
                // on the FIFTH, that one is used for incrementing
                if ((nagScreen != null)
                        && (nagScreen != NagScreens.FIFTH)) {
                    displayNagScreen(nagScreen);
                }
            }
        }
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch. The positive button starts the
     * premium upgrade, and the negative one, having no listener, only closes it.
     */
    private void displayNagScreen(NagScreens nagScreen) {
        EMakerMainActivity activity = mFragment.getMainActivity();

        if (activity.isInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder
                    .setMessage(nagScreen.messageResId)
                    .setTitle(R.string.nag_screen_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.nag_screen_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mFragment.getMainActivity().upgradeToPremium();
                        }
                    })
                    .setNegativeButton(R.string.nag_screen_cancel, null);
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // don't display nag screen if no Internet Connection and don't increase the counter,
            // so the nag screen can pop up when trying to save or share again
            PopupDialogs.setSaveShareCount(
                    activity, PopupDialogs.getSaveShareCount(activity) - 1);
        }
    }

    /**
     * Interface from the Cropping process: success!
     */
    @Override
    public void onCroppingSuccess() {
        // Deletes the temporary file, reports success, then counts toward the next interstitial
        // ad.
        removeTempFile();
        showToastMessage(R.string.save_success);

        showFullScreenInterstitialAds();
    }

    /**
     * Interface from the Cropping process: fail!
     */
    @Override
    public void onCroppingFail() {
        // The toast also releases the guard.
        showToastMessage(R.string.save_failed);
    }

    public void showFullScreenInterstitialAds() {
        // Premium status is read from the activity's private preferences, not from the
        // application's no-ads flag that onPrepareOptionsMenu uses.
        boolean isPremium = mFragment.getActivity().getPreferences(Context.MODE_PRIVATE)
                .getBoolean(IS_PREMIUM, false);
        if (!isPremium) {
            // display interstitial ads after every next 5 saves

            SharedPreferences appPreferences = mFragment.getActivity().getSharedPreferences(
                    PREFS_SAVE_SHARE_LAUNCH_COUNT_NAME, Context.MODE_PRIVATE);
            // The counter is incremented before the check, so launches 5, 10, 15 and so on request
            // an interstitial ad.
            int launchCount = appPreferences.getInt(PREFS_SAVE_SHARE_LAUNCH_COUNT_KEY, 0)
                    + 1;

            // commit writes synchronously, so the stored value is updated before the check below
            // runs.
            appPreferences.edit().putInt(PREFS_SAVE_SHARE_LAUNCH_COUNT_KEY, launchCount).commit();

            if (launchCount % SHOW_INTERSTITIAL_ADS_COUNT_VALUE == 0) {
                mFragment.getMainActivity().initAdMobInterstitialAd();
            }
        }

    }
}
