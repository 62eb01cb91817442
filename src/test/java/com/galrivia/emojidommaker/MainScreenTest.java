/*
 * Drives the main screen through its views and menu items under Robolectric. It covers what a
 * launch shows, and tapping strip items to add, replace, stack and remove smiley layers. It also
 * covers writing the layers on pause and restoring them at the next start, the random smiley menu
 * and clear all. setUp binds the store and each test launches through AppStart. The static helpers
 * tap, selected, main and centre read the strip, the fragment and the drawn colours;
 * MainScreenRulesTest reuses tap and main. Layers are checked both as views in smiley_layout and
 * as entries in the fragment's getSmileyContent.
 */
package com.galrivia.emojidommaker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.data.DataConstants;
import com.galrivia.emojidommaker.fragments.MainMakerFragment;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: start, build a smiley from the strip, keep it across a restart,
 * random smiley and clear all, driven through the views and menu items.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test launches or queries against the store, so it is bound first.
        AppStart.bindStore(app);
    }

    @Test
    public void startShowsStripTabsWatermarkBannerAndInterstitialEveryThirdLaunch() throws Exception {
        EMakerMainActivity activity = (EMakerMainActivity) AppStart.launch(app);
        TwoWayGridView grid = activity.findViewById(R.id.tools_listview);

        try (Cursor rows = app.getContentResolver().query(DataConstants.IMAGES_DATA_URI,
                new String[]{"large_image"}, null, null, DataConstants.IMAGES_SORT_ORDER)) {
            // Every strip item is laid out as a child, and child p shows the row at position p of
            // the images table in its sort order.
            assertEquals(rows.getCount(), grid.getChildCount());
            for (int p = 0; rows.moveToNext(); p++) {
                assertEquals(rows.getString(0), ((Images) grid.getAdapter().getItem(p)).mLargeImage);
            }
        }
        RadioGroup tabs = activity.findViewById(R.id.categories_layout);
        assertEquals(6, tabs.getChildCount());
        assertEquals(R.id.category_body_radiobutton, tabs.getCheckedRadioButtonId());

        ViewGroup smiley = activity.findViewById(R.id.smiley_layout);
        // Before any tap the smiley holds one view, the watermark, checked by comparing its drawn
        // centre with the centre pixel of the watermark resource.
        assertEquals(1, smiley.getChildCount());
        Bitmap watermark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);
        assertEquals(watermark.getPixel(watermark.getWidth() / 2, watermark.getHeight() / 2), centre(smiley));

        TextView banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Ad", banner.getText().toString());

        // launch 1 has no interstitial, launch 3 has one
        assertNull(activity.interstitial);
        ((EMakerApplication) app).calculateAppLaunchCount();
        ((EMakerApplication) app).calculateAppLaunchCount();
        assertNotNull(((EMakerMainActivity) AppStart.launch(app)).interstitial);
    }

    @Test
    public void tapsAddReplaceStackAndRemoveLayersAndTabsScrollTheStrip() throws Exception {
        Activity activity = AppStart.launch(app);
        TwoWayGridView grid = activity.findViewById(R.id.tools_listview);
        ViewGroup smiley = activity.findViewById(R.id.smiley_layout);

        activity.findViewById(R.id.category_mouth_radiobutton).performClick();
        // Choosing a tab scrolls the strip, which can take time, so the test waits for it to move;
        // it stops with the first mouth item, position 6, at the left edge.
        AppStart.idleUntil(() -> grid.getScrollX() > 0);
        assertEquals(grid.getChildAt(6).getLeft(), grid.getScrollX());
        activity.findViewById(R.id.category_body_radiobutton).performClick();
        AppStart.idleUntil(() -> grid.getScrollX() == 0);
        assertEquals(0, grid.getScrollX());

        tap(grid, 0); // body_yellow
        assertEquals(1, smiley.getChildCount());
        // The centre now shows body_yellow's colour instead of the watermark's.
        assertEquals(0xFFFFCC00, centre(smiley));

        tap(grid, 4); // eyes_round
        tap(grid, 5); // eyes_oval replaces it
        // A second item of the same category replaces the first: there are still two layers, and
        // only the new item is selected.
        assertEquals(2, smiley.getChildCount());
        assertFalse(selected(grid, 4));
        assertTrue(selected(grid, 5));

        tap(grid, 6); // mouth_smile
        View mouth = smiley.getChildAt(2);
        tap(grid, 8); // hair_cap goes under the mouth
        assertEquals(4, smiley.getChildCount());
        // The same mouth view object moves from child 2 to child 3, so the hair is inserted
        // beneath it rather than the mouth being rebuilt.
        assertSame(mouth, smiley.getChildAt(3));

        tap(grid, 12); // other_blush
        tap(grid, 13); // other_tear stacks
        tap(grid, 14); // accessories_glasses stacks
        assertEquals(7, smiley.getChildCount());
        // The checked tab follows the category of the last tapped item.
        assertEquals(R.id.category_accessories_radiobutton,
                ((RadioGroup) activity.findViewById(R.id.categories_layout)).getCheckedRadioButtonId());

        tap(grid, 13); // a second tap removes it
        assertEquals(6, smiley.getChildCount());
        assertFalse(selected(grid, 13));
        // Removing other_tear leaves other_blush selected; only the tapped item is affected.
        assertTrue(selected(grid, 12));
    }

    @Test
    public void layersAreWrittenOnPauseAndBackAtTheNextStart() throws Exception {
        // start keeps the controller so the activity can be paused, stopped and destroyed, which
        // is when the layers are written.
        ActivityController<EMakerMainActivity> first = start();
        TwoWayGridView grid = first.get().findViewById(R.id.tools_listview);
        tap(grid, 2); // body_green
        tap(grid, 5); // eyes_oval
        tap(grid, 7); // mouth_flat
        tap(grid, 10); // moustache_thin, a hair that is not unique, goes under the mouth
        first.pause().stop().destroy();

        // Rows come back by position: the moustache takes 2 and pushes mouth_flat up to 3, even
        // though it was tapped after the mouth.
        String[] expected = {"body_green.svg", "eyes_oval.svg", "moustache_thin.svg", "mouth_flat.svg"};
        try (Cursor rows = app.getContentResolver().query(DataConstants.SMILEY_DATA_URI,
                new String[]{"large_image", "position"}, null, null, DataConstants.SMILEY_SORT_ORDER)) {
            assertEquals(4, rows.getCount());
            for (int p = 0; rows.moveToNext(); p++) {
                assertEquals(expected[p], rows.getString(0));
                assertEquals(p, rows.getInt(1));
            }
        }
        // The XML copy in the edits folder names every layer by its large_image attribute.
        String xml = new String(Files.readAllBytes(
                new File(BitmapUtils.PATH_TO_EDITED_LAYERS, "smiley_content.xml").toPath()), StandardCharsets.UTF_8);
        for (String layer : expected) {
            assertTrue(xml, xml.contains("large_image=\"" + layer + "\""));
        }

        // with the table emptied, the next start rebuilds it from the XML copy
        app.getContentResolver().delete(DataConstants.SMILEY_DATA_URI, null, null);
        EMakerMainActivity second = start().get();
        ViewGroup smiley = second.findViewById(R.id.smiley_layout);
        // The restore can finish after start returns, so the test waits for the four layer views.
        AppStart.idleUntil(() -> smiley.getChildCount() == 4);
        assertEquals(4, smiley.getChildCount());
        assertEquals(0xFF8BC34A, centre(smiley)); // body_green, not the watermark
        TwoWayGridView strip = second.findViewById(R.id.tools_listview);
        // The restored layers are also marked selected in the strip at the positions that were
        // tapped.
        assertTrue(selected(strip, 2) && selected(strip, 5) && selected(strip, 7) && selected(strip, 10));
        assertFalse(main(second).isWatermarkShown());
        // the restored moustache is kept as a tapped one is: a tap removes it
        tap(strip, 10);
        assertEquals(3, smiley.getChildCount());
        assertEquals(3, main(second).getSmileyContent().size());
        assertFalse(selected(strip, 10));
    }

    @Test
    public void randomSmileyMenuBuildsAFaceWithOneBodyEyesAndMouth() throws Exception {
        Activity activity = AppStart.launch(app);
        TwoWayGridView grid = activity.findViewById(R.id.tools_listview);
        ViewGroup smiley = activity.findViewById(R.id.smiley_layout);

        // Random mode fills the smiley and hides the watermark; the checks below must hold for any
        // random face.
        shadowOf(activity).clickMenuItem(R.id.menu_random_mode);
        AppStart.idleUntil(() -> true);

        MainMakerFragment fragment = main(activity);
        assertFalse(fragment.isWatermarkShown());
        int layers = fragment.getSmileyContent().size();
        assertEquals(layers, smiley.getChildCount());
        // Body, Eyes and Mouth are each stored under their ordinal, so every random face has one
        // of each.
        for (Category unique : new Category[]{Category.Body, Category.Eyes, Category.Mouth}) {
            assertEquals(unique, fragment.getSmileyContent().get(unique.ordinal()).mCategory);
        }
        int selected = 0;
        for (int p = 0; p < grid.getChildCount(); p++) {
            selected += selected(grid, p) ? 1 : 0;
        }
        // The number of selected strip items, counted over all children, equals the number of
        // layers.
        assertEquals(layers, selected);
        // The centre shows the fill colour of the layer under key 0.
        assertEquals(Color.parseColor(fragment.getSmileyContent().get(0).mFillColor), centre(smiley));

        // a unique hair with a moustache draws the moustache from the moustaches alone, the last too
        boolean hairAndLastMoustache = false;
        // Random faces differ, so the loop tries up to 200 of them until one holds a hair layer
        // together with moustache_curly; if none does, the assertion fails.
        for (int run = 0; run < 200 && !hairAndLastMoustache; run++) {
            shadowOf(activity).clickMenuItem(R.id.menu_random_mode);
            AppStart.idleUntil(() -> true);
            for (int i = 0; i < fragment.getSmileyContent().size(); i++) {
                hairAndLastMoustache |= fragment.getSmileyContent().get(Category.Hair.ordinal()) != null
                        && "moustache_curly.svg".equals(fragment.getSmileyContent().valueAt(i).mLargeImage);
            }
        }
        assertTrue(hairAndLastMoustache);
    }

    @Test
    public void clearAllBringsTheWatermarkBackAndSaveShareEditRefuse() throws Exception {
        Activity activity = AppStart.launch(app);
        TwoWayGridView grid = activity.findViewById(R.id.tools_listview);
        ViewGroup smiley = activity.findViewById(R.id.smiley_layout);
        // A body and eyes are tapped so that clear all has layers to remove.
        tap(grid, 0);
        tap(grid, 4);

        shadowOf(activity).clickMenuItem(R.id.menu_clear_all);
        AppStart.idleUntil(() -> true);
        // Clear all leaves only the watermark and unselects the tapped items.
        assertEquals(1, smiley.getChildCount());
        Bitmap watermark = BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark);
        assertEquals(watermark.getPixel(watermark.getWidth() / 2, watermark.getHeight() / 2), centre(smiley));
        assertFalse(selected(grid, 0) || selected(grid, 4));

        int toasts = ShadowToast.shownToastCount();
        // On an empty smiley, save, share and edit mode each show the same refusal toast, start no
        // activity and leave the main fragment in place.
        for (int item : new int[]{R.id.menu_save, R.id.menu_share, R.id.menu_edit_mode}) {
            shadowOf(activity).clickMenuItem(item);
            AppStart.idleUntil(() -> true);
            assertEquals(activity.getString(R.string.save_not_enabled), ShadowToast.getTextOfLatestToast());
        }
        // One new toast per item, so exactly three in all.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertSame(main(activity), ((EMakerMainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_layout));
    }

    /** Starts the manifest's launcher activity, keeping its controller to pause it later. */
    private ActivityController<EMakerMainActivity> start() throws Exception {
        // The package's launch intent targets the activity the manifest names as launcher, and
        // setup takes that activity to resumed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<EMakerMainActivity> controller =
                Robolectric.buildActivity(EMakerMainActivity.class, launch).setup();
        // Waits until the strip has laid out items, since taps need child views.
        AppStart.idleUntil(() -> {
            ViewGroup tools = controller.get().findViewById(R.id.tools_listview);
            return tools != null && tools.getChildCount() > 0;
        });
        return controller;
    }

    static void tap(TwoWayGridView grid, int p) throws InterruptedException {
        // Clicks the child view at p with the adapter's id, then idles once before returning.
        grid.performItemClick(grid.getChildAt(p), p, grid.getAdapter().getItemId(p));
        AppStart.idleUntil(() -> true);
    }

    static boolean selected(TwoWayGridView grid, int p) {
        // A strip item counts as selected when its tool_imageview is in the selected state.
        return grid.getChildAt(p).findViewById(R.id.tool_imageview).isSelected();
    }

    static MainMakerFragment main(Activity activity) {
        // Finds the main fragment by TAG_MAIN; the cast fails if the activity is not an
        // EMakerMainActivity.
        return (MainMakerFragment) ((EMakerMainActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(EMakerMainActivity.TAG_MAIN);
    }

    /** The colour the user sees at the middle of the view. */
    static int centre(View view) {
        // Draws the view into a bitmap of its own size and reads the middle pixel; createBitmap
        // throws if the view has no width or height yet.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
