/*
 * Checks rules that sit beneath the main screen, under Robolectric. Tapping strip items must keep
 * each layer's stored index equal to its place in the smiley's view stack. The smiley table must
 * come back intact from its XML copy. saveSVG must merge layers by position, rename each layer's
 * ids and keep typed text escaped. It also covers two photo views rendered from one SVG, clearing
 * folders without external storage, and how tall a tab's icon is drawn. The tests share the static
 * folder paths in BitmapUtils, which setUp resets, and borrow tap and main from MainScreenTest.
 * The helpers stack and smileyRows turn state into strings that are compared whole.
 */
package com.galrivia.emojidommaker;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.commons.SVGHeader;
import com.galrivia.emojidommaker.commons.SVGTextLayer;
import com.galrivia.emojidommaker.commons.TextLine;
import com.galrivia.emojidommaker.controls.CategoryRadioButton;
import com.galrivia.emojidommaker.data.DataConstants;
import com.galrivia.emojidommaker.data.DataWrapper;
import com.galrivia.emojidommaker.fragments.MainMakerFragment;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.RenderPictureDrawableTask;
import com.galrivia.emojidommaker.helpers.SVGHelper;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static com.galrivia.emojidommaker.MainScreenTest.main;
import static com.galrivia.emojidommaker.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the main screen rests on: layer indexes kept equal to the view stack, the saved
 * content's XML copy, the merge of the layers into one SVG, and a tab's icon above its line.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The folder paths are static and outlive a test, so they are cleared before the edits
        // folder is checked again for this test's application.
        BitmapUtils.PATH_TO_EDITED_LAYERS = null;
        BitmapUtils.PATH_TO_PHOTOS = null;
        BitmapUtils.checkEditsDirectoryExistence(app);
    }

    @Test
    public void layerIndexesFollowAddsReplacesAndRemovesWithHairUnderTheMouth() throws Exception {
        AppStart.bindStore(app);
        Activity activity = AppStart.launch(app);
        TwoWayGridView grid = activity.findViewById(R.id.tools_listview);
        ViewGroup smiley = activity.findViewById(R.id.smiley_layout);
        MainMakerFragment fragment = main(activity);

        SparseArrayCompat<Images> content = fragment.getSmileyContent();
        tap(grid, 4);  // eyes_round
        tap(grid, 6);  // mouth_smile
        tap(grid, 0);  // body_yellow slides under them
        // stack lists names by mPositionIndex, so this shows the body taking index 0 and pushing
        // eyes and mouth up to 1 and 2, even though it was tapped last.
        assertEquals("[body_yellow, eyes_round, mouth_smile]", stack(content));
        tap(grid, 10); // moustache_thin goes under the mouth
        tap(grid, 8);  // hair_cap too
        tap(grid, 12); // other_blush on top
        assertEquals("[body_yellow, eyes_round, moustache_thin, hair_cap, mouth_smile, other_blush]", stack(content));
        tap(grid, 4);  // eyes removed: the layers above move down
        // The old body item is read before the replacing tap so that its index can still be
        // checked after it leaves the smiley.
        Images oldBody = item(grid, 0);
        tap(grid, 2);  // body_green takes body_yellow's place
        assertEquals("[body_green, moustache_thin, hair_cap, mouth_smile, other_blush]", stack(content));
        // Each stored layer has exactly one view: five layers, five children.
        assertEquals(content.size(), smiley.getChildCount());
        // A layer that leaves the smiley, whether replaced or removed by a second tap, is left
        // with the index -1.
        assertEquals(-1, oldBody.mPositionIndex);
        assertEquals(-1, item(grid, 4).mPositionIndex);

        // the saved picture stacks the layers in the same order
        String merged = SVGHelper.saveSVG(content, activity);
        // Starts below any index, so the first fill only has to be present; each later fill must
        // appear after the one before, one fill per layer, bottom first.
        int last = -1;
        for (String fill : new String[]{"#8BC34A", "#3E2723", "#795548", "#B71C1C", "#FF80AB"}) {
            // indexOf gives -1 for a missing fill, which also fails the check.
            int at = merged.indexOf("fill=\"" + fill + "\"");
            assertTrue(fill + " after the layer below it", at > last);
            last = at;
        }
    }

    @Test
    public void contentXmlCopyRestoresEveryColumnOfTheSmileyTable() throws Exception {
        // A layer with no colour: its row must show null in both colour columns.
        Images noColour = new Images(Category.Body, "body_bitmap.svg", "body_bitmap.png");
        noColour.mPositionIndex = 0;
        Images editedHair = new Images(Category.Hair, "moustache_thin.svg", "moustache_thin.png");
        editedHair.mPositionIndex = 1;
        // Every column this layer sets differs from noColour's, so a column swapped between rows
        // or lost on restore shows up in the string.
        editedHair.mIsHairUnique = false;
        editedHair.mWasEdited = true;
        editedHair.mHasColor = true;
        editedHair.mFillColor = "#112233";
        editedHair.mOriginalColor = "#3E2723";
        SparseArrayCompat<Images> layers = new SparseArrayCompat<>();
        layers.put(Category.Body.ordinal(), noColour);
        // The keys differ from the positions, and the rows are compared in the table's sort order,
        // position 0 first.
        layers.put(7, editedHair);

        DataWrapper data = new DataWrapper(app);
        data.addImagesToSmile(layers);
        List<String> written = smileyRows();
        // Each row lists position, category, large image, tool icon, is_hair_unique, was_edited,
        // colour and original colour, with booleans as 1 or 0.
        assertEquals("[0|Body|body_bitmap.svg|body_bitmap.png|1|0|null|null, "
                + "1|Hair|moustache_thin.svg|moustache_thin.png|0|1|#112233|#3E2723]", written.toString());

        // With the table cleared by cleanData, the rows read next have to come from
        // restoreSmileyContent reading the copy.
        data.cleanData();
        new DataWrapper(app).restoreSmileyContent(app);
        assertEquals(written, smileyRows());

        // a copy that breaks off partway leaves the table and the copy as they are
        File copy = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, "smiley_content.xml");
        String whole = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
        // Cuts the copy 20 characters into its last item element, leaving XML that stops partway.
        String broken = whole.substring(0, whole.lastIndexOf("<item") + 20);
        SVGHelper.writeSVGToFile(copy, broken);
        new DataWrapper(app).restoreSmileyContent(app);
        assertEquals(written, smileyRows());
        // The failed restore neither rewrites nor deletes the broken copy.
        assertEquals(broken, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void mergedSvgStacksByPositionAndKeepsEachLayersOwnIds() throws Exception {
        // two edited layers that both define a gradient with the id "shade"
        Images below = edited(Category.Eyes, "below.svg", 0, "#00FF00", 0, 640);
        // The rectangles overlap from x 384 to 640: below covers 0 to 640, above covers 384 to
        // 1024.
        Images above = edited(Category.Other, "above.svg", 1, "#FF0000", 384, 640);
        SparseArrayCompat<Images> layers = new SparseArrayCompat<>();
        // The keys run opposite to mPositionIndex, so the result shows that the merge orders
        // layers by position, not by key.
        layers.put(0, above);
        layers.put(1, below);

        String merged = SVGHelper.saveSVG(layers, app);
        // Each id gets the layer's category name and position appended, and the layer's own url
        // reference follows it; otherwise both url(#shade) references would name one id.
        assertTrue(merged, merged.contains("id=\"shade_Eyes_0\"") && merged.contains("url(#shade_Other_1)"));

        Bitmap bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPicture(SVG.getFromString(merged).renderToPicture());
        // x 200 lies only under the green layer. x 512 lies under both and reads red, so the upper
        // layer is drawn last. x 900 lies only under the red layer.
        assertEquals(0xFF00FF00, bitmap.getPixel(200, 512));
        assertEquals(0xFFFF0000, bitmap.getPixel(512, 512));
        assertEquals(0xFFFF0000, bitmap.getPixel(900, 512));
    }

    @Test
    public void typedTextAndALayersEntitiesStayEscaped() throws Exception {
        // The text holds an ampersand and a less-than sign, which must be escaped in the file and
        // unescaped when read back.
        SVGHelper.writeTextLayerSVG(new File(BitmapUtils.PATH_TO_EDITED_LAYERS, "text.svg"), new SVGTextLayer(
                SVGHeader.getHeaderAttrs(), Arrays.asList(new TextLine("a & b < c", 10, 20)), new ArrayList<>()));
        assertEquals("a & b < c", SVGHelper.getTextLayer("text.svg").get("text"));

        Images text = new Images(Category.Other, "text.svg", "text.png");
        text.mPositionIndex = 0;
        text.mWasEdited = true;
        SparseArrayCompat<Images> layers = new SparseArrayCompat<>();
        layers.put(0, text);
        String merged = SVGHelper.saveSVG(layers, app);
        // The merged file keeps the entity forms; getFromString then parses it and would throw if
        // the text had been written raw.
        assertTrue(merged, merged.contains("a &amp; b &lt; c"));
        SVG.getFromString(merged);
    }

    @Test
    public void photoViewsKeepTheirOwnRenderedBitmaps() throws Exception {
        SVG svg = SVG.getFromString("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\">"
                + "<rect width=\"8\" height=\"8\" fill=\"#FF0000\"/></svg>");
        ImageView first = new ImageView(app);
        ImageView second = new ImageView(app);
        // Both tasks render the same SVG, and the first view's bitmap must still be usable after
        // the second render finishes.
        new RenderPictureDrawableTask(first, svg).execute();
        AppStart.idleUntil(() -> first.getDrawable() != null);
        new RenderPictureDrawableTask(second, svg).execute();
        AppStart.idleUntil(() -> second.getDrawable() != null);
        assertFalse(((BitmapDrawable) first.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void withoutExternalStorageClearingTheFoldersKeepsTheAppsOtherFiles() throws Exception {
        // With storage unmounted and the static paths cleared, clearing the edits and photos
        // folders must leave alone a file placed in the app's files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        BitmapUtils.PATH_TO_EDITED_LAYERS = null;
        BitmapUtils.PATH_TO_PHOTOS = null;
        File other = new File(app.getFilesDir(), "other.txt");
        SVGHelper.writeSVGToFile(other, "kept");
        BitmapUtils.clearEditsFolder(app);
        BitmapUtils.clearPhotosFolder(app);
        assertTrue(other.exists());
    }

    @Test
    public void tabIconShrinksTo85PercentOfTheSpaceAboveItsLine() {
        CategoryRadioButton tab = new CategoryRadioButton(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.categoryIcon, "@drawable/cat_body").build());
        tab.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        tab.layout(0, 0, 100, 40);
        Bitmap shown = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        tab.draw(new Canvas(shown));
        // Counts the rows holding at least one pixel of the colour looked for; the break keeps a
        // row from being counted twice.
        int rows = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 100; x++) {
                if (shown.getPixel(x, y) == 0xFFFFC107) {
                    rows++;
                    break;
                }
            }
        }
        // the round 40 px icon over a 40 px tab whose line takes 8 px (mdpi): 85% of 32 is 27
        assertTrue(rows + " rows", rows > 20 && rows <= 27);
    }

    /** An edited layer file: a rectangle filled through a gradient with the id "shade". */
    private static Images edited(Category category, String name, int position, String colour, int x, int width)
            throws Exception {
        // Both files use the same gradient id, so the merge must tell them apart. The two stops
        // share one colour, so each rectangle is one flat colour that can be checked by pixel.
        SVGHelper.writeSVGToFile(new File(BitmapUtils.PATH_TO_EDITED_LAYERS, name),
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1024px\" height=\"1024px\" viewBox=\"0 0 1024 1024\">\n"
                + "<linearGradient id=\"shade\"><stop offset=\"0\" stop-color=\"" + colour + "\"/>"
                + "<stop offset=\"1\" stop-color=\"" + colour + "\"/></linearGradient>\n"
                + "<rect x=\"" + x + "\" y=\"0\" width=\"" + width + "\" height=\"1024\" fill=\"url(#shade)\"/>\n</svg>\n");
        Images image = new Images(category, name, name);
        image.mPositionIndex = position;
        image.mWasEdited = true;
        return image;
    }

    /** The layers' names by their stored index, bottom first. */
    private static String stack(SparseArrayCompat<Images> content) {
        // The array is filled by mPositionIndex, so the indexes must be exactly 0 to size-1: a
        // duplicate leaves a null slot, and an index out of range throws.
        String[] names = new String[content.size()];
        for (int i = 0; i < content.size(); i++) {
            Images layer = content.valueAt(i);
            names[layer.mPositionIndex] = layer.mLargeImage.replace(".svg", "");
        }
        return Arrays.asList(names).toString();
    }

    /**
     * The strip's item at position p, read from the adapter so that it works for items whether or
     * not they are in the smiley.
     */
    private static Images item(TwoWayGridView grid, int p) {
        return (Images) grid.getAdapter().getItem(p);
    }

    private List<String> smileyRows() {
        List<String> rows = new ArrayList<>();
        // Reads the table in its sort order and joins each row's columns with |, writing null for
        // SQL NULL, as in 0|Body|body_bitmap.svg|body_bitmap.png|1|0|null|null.
        try (Cursor c = app.getContentResolver().query(DataConstants.SMILEY_DATA_URI,
                new String[]{"position", "category", "large_image", "tool_icon", "is_hair_unique", "was_edited",
                        "color", "orig_color"}, null, null, DataConstants.SMILEY_SORT_ORDER)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(c.isNull(i) ? "null" : c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
