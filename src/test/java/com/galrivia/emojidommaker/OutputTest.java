/*
 * Launches the app with storage mounted and writable and taps the yellow body, then drives the
 * output paths from there. These are saving a cropped PNG, the crop frame's pinch and drag, and
 * sharing a PNG through a chooser. They also include the nag screens and rating invitation that
 * follow saves and shares, the feedback and rate items, and the log file. The count those dialogs
 * read is set directly with PopupDialogs.setSaveShareCount before each save or share. The helpers
 * openCrop, saveCrop, share and returnToApp run each flow in the order the user meets it.
 */
package com.galrivia.emojidommaker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galrivia.emojidommaker.controls.CroppingImageView;
import com.galrivia.emojidommaker.fragments.MainMakerFragment;
import com.galrivia.emojidommaker.helpers.FileHelper;
import com.galrivia.emojidommaker.helpers.MenuHandler;
import com.galrivia.emojidommaker.helpers.PopupDialogs;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Save, share, the rating invitation and nag screens they lead to, the feedback/rate items and the
 * log file, driven from the launched app.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputTest {

    /** The colour of the body tool tapped first. */
    private static final int YELLOW = Color.rgb(0xFF, 0xCC, 0x00);

    /**
     * Both fields are set anew in startWithBody for each test.
     */
    private Application mApp;
    private AppCompatActivity mActivity;

    /** Starts the app as AppStart does (storage mounted and writable) and taps the yellow body. */
    @Before
    public void startWithBody() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Each test is a new process on a phone; the FileProvider keeps its roots in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is reached by reflection and emptied of roots
        // built for an earlier test's application.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted here so that saving can write; cropSaveButtonComesBackWhenStorageIsDenied
        // revokes it.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppStart.bindStore(mApp);
        mActivity = (AppCompatActivity) AppStart.launch(mApp);
        TwoWayGridView grid = mActivity.findViewById(R.id.tools_listview);
        // Taps strip position 0, the body whose colour YELLOW is checked in the saved and shared
        // images.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        AppStart.idleUntil(() -> true);
    }

    @Test
    public void saveCropsAndWritesScannedPng() throws Exception {
        CroppingImageView crop = openCrop();
        // Kept as a copy to compare with the frame after it changes.
        Rect full = new Rect(crop.getCroppingRect());

        // pinch the frame smaller, then drag it
        AppStart.touch(crop, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at (250,250), about 212 px from the first; moving it to
        // (200,200) cuts that to about 141, so the frame shrinks.
        AppStart.touch(crop, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 250, 250);
        AppStart.touch(crop, MotionEvent.ACTION_MOVE, 100, 100, 200, 200);
        AppStart.touch(crop, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
        Rect pinched = new Rect(crop.getCroppingRect());
        assertTrue(pinched.width() < full.width() && full.contains(pinched));
        // Once the second finger is up, moving the first from (100,100) to (120,130) drags the
        // frame by 20 and 30 at the same size.
        AppStart.touch(crop, MotionEvent.ACTION_MOVE, 120, 130);
        AppStart.touch(crop, MotionEvent.ACTION_UP, 120, 130);
        Rect dragged = crop.getCroppingRect();
        assertEquals(pinched.width(), dragged.width());
        assertEquals(pinched.left + 20, dragged.left);
        assertEquals(pinched.top + 30, dragged.top);

        saveCrop();

        // The PNG goes into an Emojidom folder in the public Pictures directory and is the only
        // file there.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Emojidom").listFiles();
        assertEquals(1, saved.length);
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(YELLOW, png.getPixel(png.getWidth() / 2, png.getHeight() / 2));
        // the frame lies inside the round face, so even the corner is yellow (uncropped it is clear)
        assertEquals(YELLOW, png.getPixel(0, 0));
        // The saved file is handed to the media scanner by its absolute path.
        assertEquals(saved[0].getAbsolutePath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(mApp.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Saving closes the crop screen.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("crop"));
    }

    @Test
    public void cropFrameFollowsBothMovingFingersAndStraightDrags() throws Exception {
        CroppingImageView crop = openCrop();
        Rect full = new Rect(crop.getCroppingRect());

        // both fingers close in: each side moves in by the change in their distance
        AppStart.touch(crop, MotionEvent.ACTION_DOWN, 100, 100);
        AppStart.touch(crop, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 250, 250);
        // Both fingers move, so their distance drops from hypot(150,150) ≈ 212.1 to hypot(148,50)
        // ≈ 156.2. The width shrinks by twice that 55.9 difference, about 112 px, allowing 3 px
        // for rounding.
        AppStart.touch(crop, MotionEvent.ACTION_MOVE, 101, 150, 249, 200);
        AppStart.touch(crop, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 101, 150, 249, 200);
        Rect pinched = new Rect(crop.getCroppingRect());
        assertEquals(full.width() - 2 * (Math.hypot(150, 150) - Math.hypot(148, 50)), pinched.width(), 3);

        // the finger left on the screen moves straight across
        AppStart.touch(crop, MotionEvent.ACTION_MOVE, 131, 150);
        AppStart.touch(crop, MotionEvent.ACTION_UP, 131, 150);
        // The finger still down is pointer 0 at (101,150); moving it to (131,150) shifts the left
        // edge by 30.
        assertEquals(pinched.left + 30, crop.getCroppingRect().left);
    }

    @Test
    public void cropSaveButtonComesBackWhenStorageIsDenied() throws Exception {
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openCrop();
        View save = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.em_save_button);
        save.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // The denial is delivered with the request code and permissions the activity asked for.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal the save button must be enabled again.
        assertTrue(save.isEnabled());
    }

    @Test
    public void shareSendsPngWithFooterOnlyWithAds() throws Exception {
        Bitmap withAds = share();
        // The picture is square at the top, so its centre is read at (width/2, width/2) even
        // though the image is taller.
        assertEquals(YELLOW, withAds.getPixel(withAds.getWidth() / 2, withAds.getWidth() / 2));
        assertTrue(withAds.getHeight() > withAds.getWidth());
        int text = 0;
        for (int x = 0; x < withAds.getWidth(); x++) {
            // Counts the non-white pixels in the band below the square, where the footer sits;
            // more than 50 means something is drawn there.
            for (int y = withAds.getWidth(); y < withAds.getHeight(); y++) {
                text += withAds.getPixel(x, y) != Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(text > 50);

        ((EMakerApplication) mApp).setNoAds(true);
        // With no ads, the shared image is only the square picture.
        Bitmap noAds = share();
        assertEquals(noAds.getWidth(), noAds.getHeight());
    }

    @Test
    public void ratingInvitationEvery15thShareWhenOnline() throws Exception {
        // the 15th, 30th and 45th share: tap rate, then feedback, then don't show again; the 60th: none
        String[] started = {Intent.ACTION_VIEW, Intent.ACTION_SENDTO, null};
        // Each round sets the count one below a multiple of 15, so the share itself brings it to
        // 15, 30, 45 and then 60.
        for (int i = 0; i < 4; i++) {
            PopupDialogs.setSaveShareCount(mActivity, 14 + 15 * i);
            share();
            // The invitation is looked for after the activity pauses and resumes, as it would when
            // the user returns from the chooser.
            returnToApp();
            DialogFragment rating = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("rating");
            if (i == 3) {
                assertTrue(rating == null || !rating.isAdded());
                break;
            }
            assertTrue(rating.getDialog().isShowing());
            ListView items = rating.getView().findViewById(R.id.rating_invitations_listview);
            // Round i taps item i: rate, then feedback, then don't show again; after that choice,
            // round 3 finds no invitation.
            items.performItemClick(null, i, i);
            AppStart.idleUntil(() -> true);
            Intent next = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(started[i], next == null ? null : next.getAction());
        }
    }

    @Test
    public void nagScreenAtSixthSaveUnlessPremium() throws Exception {
        // The save brings the count to 6, when the first nag is due.
        PopupDialogs.setSaveShareCount(mActivity, 5);
        openCrop();
        saveCrop();
        AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(nag.isShowing());
        assertEquals(mApp.getString(R.string.nag_screen_first_body), shadowOf(nag).getMessage().toString());
        nag.dismiss();

        ((EMakerApplication) mApp).setNoAds(true);
        // 16 is a nag count for a free user, as nagAndRatingCounts shows; with no ads the share
        // opens no new dialog, so the latest one is still the old nag.
        PopupDialogs.setSaveShareCount(mActivity, 15);
        share();
        returnToApp();
        assertSame(nag, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void feedbackAndRateMenuItemsStartTheirIntents() {
        shadowOf(mActivity).clickMenuItem(R.id.menu_feedback);
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        // The address is the scheme-specific part of the mailto URI.
        assertEquals(mApp.getString(R.string.feedback_email_address), mail.getData().getSchemeSpecificPart());
        assertEquals(mApp.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(mActivity).clickMenuItem(R.id.menu_rate_app);
        Intent rate = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens the market URI for this package.
        assertEquals(Uri.parse("market://details?id=" + mApp.getPackageName()), rate.getData());
    }

    @Test
    public void logFileWrittenAndReplacedPastOneMegabyte() throws Exception {
        // the path is kept for the process (the first test's files dir when tests share one)
        File log = new File(FileHelper.getLogFilePath());
        // Only the folder and file name are checked, because the full path depends on whichever
        // test set it first.
        assertEquals("files/log.txt", log.getParentFile().getName() + "/" + log.getName());
        String first = new String(Files.readAllBytes(log.toPath()));
        assertTrue(first, first.contains("EMakerApplication - Application started"));

        // a small log is kept on the next start
        mApp.onCreate();
        // A second onCreate appends to the small log instead of replacing it.
        String second = new String(Files.readAllBytes(log.toPath()));
        assertTrue(second.startsWith(first) && second.length() > first.length());

        try (FileWriter out = new FileWriter(log, true)) {
            char[] filler = new char[1024];
            Arrays.fill(filler, 'x');
            // 1001 blocks of 1024 characters add 1,025,024 bytes, more than a million, so the next
            // start replaces the file.
            for (int i = 0; i < 1001; i++) {
                out.write(filler);
            }
        }
        mApp.onCreate();
        String replaced = new String(Files.readAllBytes(log.toPath()));
        // The filler is gone, and the new start's line is in the fresh log.
        assertFalse(replaced.contains("xxxx"));
        assertTrue(replaced.contains("Application started"));
    }

    @Test
    public void nagAndRatingCounts() throws Exception {
        MenuHandler handler = ((MainMakerFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(EMakerMainActivity.TAG_MAIN)).getMenuHandler();
        List<Integer> nags = new ArrayList<>();
        List<Integer> ratings = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        // Walks the count from 1 to 75 and calls both checks at each value. A nag shows up as a
        // new latest AlertDialog, an invitation as an added rating fragment.
        for (int count = 1; count <= 75; count++) {
            PopupDialogs.setSaveShareCount(mActivity, count);
            // Dialogs are told apart by identity: a changed latest dialog means a nag was shown at
            // this count.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            handler.displayNagScreenIfNeeded();
            AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
            if (nag != before) {
                nags.add(count);
                messages.add(shadowOf(nag).getMessage().toString());
                nag.dismiss();
            }
            handler.displayRatingInvitationDialog();
            // Runs the pending fragment transaction so that isAdded reflects the show at once.
            mActivity.getSupportFragmentManager().executePendingTransactions();
            DialogFragment rating = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("rating");
            if (rating != null && rating.isAdded()) {
                ratings.add(count);
                rating.dismiss();
                // Dismissed and settled so the next count starts with no invitation showing.
                mActivity.getSupportFragmentManager().executePendingTransactions();
            }
        }
        // Nags come at 6, 16, 29, 49 and 74, gaps of 10, 13, 20 and 25, each with its own message
        // in order.
        assertEquals(Arrays.asList(6, 16, 29, 49, 74), nags);
        int[] bodies = {R.string.nag_screen_first_body, R.string.nag_screen_second_body, R.string.nag_screen_third_body,
                R.string.nag_screen_fourth_body, R.string.nag_screen_fifth_body};
        for (int i = 0; i < bodies.length; i++) {
            assertEquals(mApp.getString(bodies[i]), messages.get(i));
        }
        // Invitations come at every multiple of 15 up to 75.
        assertEquals(Arrays.asList(15, 30, 45, 60, 75), ratings);

        // offline: a share does not count, a due nag waits for the next one
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PopupDialogs.setSaveShareCount(mActivity, 14);
        share();
        returnToApp();
        // Without a network the share leaves the count at 14 and adds no invitation.
        assertEquals(14, PopupDialogs.getSaveShareCount(mActivity));
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag("rating"));
        PopupDialogs.setSaveShareCount(mActivity, 6);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        handler.displayNagScreenIfNeeded();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // With the count at 6 and no network, no nag shows and the count falls back to 5, so the
        // nag is due again at the next counted save or share.
        assertEquals(5, PopupDialogs.getSaveShareCount(mActivity));
    }

    /** Taps save in the menu and returns the crop screen's frame. */
    private CroppingImageView openCrop() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.menu_save);
        // Waits for the crop fragment to appear, then returns its frame view.
        AppStart.idleUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag("crop") != null);
        return mActivity.findViewById(R.id.crop_imageview);
    }

    /** Taps the crop screen's save button. */
    private void saveCrop() throws Exception {
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.em_save_button).performClick();
        AppStart.idleUntil(() -> true);
    }

    /** Taps the share item and returns the PNG behind the chooser's stream URI. */
    private Bitmap share() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.menu_share);
        AppStart.idleUntil(() -> true);
        // The share item starts a chooser that wraps an ACTION_SEND of image/png.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI, so the PNG is read through the content resolver, as a
        // receiving app would read it.
        assertEquals("content", stream.getScheme());
        try (InputStream in = mApp.getContentResolver().openInputStream(stream)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The user comes back from the chooser: the activity pauses and resumes. */
    private void returnToApp() throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause then resume, as leaving for the chooser and coming back would; the rating and nag
        // checks run after this return.
        instrumentation.callActivityOnPause(mActivity);
        instrumentation.callActivityOnResume(mActivity);
        AppStart.idleUntil(() -> true);
    }
}
