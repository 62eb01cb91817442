package com.galrivia.emojidommaker;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.controls.DoneEditText;
import com.galrivia.emojidommaker.controls.EditableImageView;
import com.galrivia.emojidommaker.fragments.ColorDialogFragment;
import com.galrivia.emojidommaker.fragments.EditModeFragment;
import com.galrivia.emojidommaker.fragments.GuidePopupDialogFragment;
import com.galrivia.emojidommaker.fragments.TextFontDialogFragment;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.jess.ui.TwoWayGridView;
import com.larswerkman.holocolorpicker.ColorPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Edit mode and text layers, reached from the main screen's menu and driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

    private AppCompatActivity mActivity;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.bindStore(app);
        mActivity = (AppCompatActivity) AppStart.launch(app);
    }

    @Test
    public void editLayersAndSave() throws Exception {
        TwoWayGridView strip = mActivity.findViewById(R.id.tools_listview);
        tap(strip, find(strip, "body_yellow.svg"));
        tap(strip, find(strip, "eyes_round.svg"));
        shadowOf(mActivity).clickMenuItem(R.id.menu_edit_mode);
        // The && order matters: getView and getFrameLayout are reached only once the fragment
        // exists, and the wait ends when both chosen layers are in the frame.
        AppStart.idleUntil(() -> fragment("edit") != null && fragment("edit").getView() != null
                && ((EditModeFragment) fragment("edit")).getFrameLayout().getChildCount() == 2);
        EditModeFragment edit = (EditModeFragment) fragment("edit");
        View root = edit.getView();
        ViewGroup smiley = edit.getFrameLayout();
        // No layer is selected yet, so the guide overlay shows.
        assertEquals(View.VISIBLE, root.findViewById(R.id.guide_layout).getVisibility());

        // selecting the body layer hides the guide overlay and shows the help popup once
        TwoWayGridView tools = root.findViewById(R.id.tools_listview);
        tap(tools, 0);
        assertEquals(View.GONE, root.findViewById(R.id.guide_layout).getVisibility());
        dismissDialog(GuidePopupDialogFragment.class);
        bar(R.id.em_help_button).performClick();
        dismissDialog(GuidePopupDialogFragment.class);

        // Child 1 of the frame is the layer the strip selected, checked here to be the body.
        EditableImageView body = (EditableImageView) smiley.getChildAt(1);
        assertEquals("body_yellow.svg", body.getImage().mLargeImage);
        // Undo starts disabled because nothing has been done yet.
        assertFalse(bar(R.id.em_undo_button).isEnabled());
        // A one-finger drag from (100, 100) to (130, 120) moves the layer by (30, 20).
        touch(smiley, 100, 100, 130, 120);
        assertEquals(30f, body.getTranslationX(), 0);
        assertEquals(20f, body.getTranslationY(), 0);
        // The line between the fingers turns from (100, 0) to (130, 50), about 21 degrees, and
        // grows from 100 to about 139 px, so both angle and scale rise.
        pinch(smiley);
        assertTrue(body.getAngle() > 10);
        assertTrue(body.getScale() > 1.1f);
        // undo reverts the last gesture only
        assertTrue(bar(R.id.em_undo_button).isEnabled());
        // Undo reverts only the pinch: angle and scale go back, while the earlier 30 px move
        // stays.
        bar(R.id.em_undo_button).performClick();
        assertEquals(0f, body.getAngle(), 0);
        assertEquals(1f, body.getScale(), 0);
        assertEquals(30f, body.getTranslationX(), 0);
        // The pinch is redone so the saved file carries a rotation and a scale.
        pinch(smiley);

        // recolour: the layer shows the new colour at once, undo brings the old one back
        int x = smiley.getWidth() / 2, y = smiley.getHeight() * 3 / 4;
        assertEquals(0xFFFFCC00, pixel(smiley, x, y));
        pickColor(Color.RED);
        assertEquals(Color.RED, pixel(smiley, x, y));
        bar(R.id.em_undo_button).performClick();
        // With a condition that holds at once, idleUntil only runs the main looper for one second,
        // so the undo's redraw is done.
        AppStart.idleUntil(() -> true);
        assertEquals(0xFFFFCC00, pixel(smiley, x, y));
        // Red is picked again so the save writes it.
        pickColor(Color.RED);

        bar(R.id.em_save_button).performClick();
        // The save returns to the main fragment; the wait ends once it is resumed and its smiley
        // shows both layers again.
        AppStart.idleUntil(() -> fragment("main") != null && fragment("main").isResumed()
                && ((ViewGroup) fragment("main").getView().findViewById(R.id.smiley_layout)).getChildCount() == 2);
        String svg = new String(Files.readAllBytes(new File(BitmapUtils.PATH_TO_EDITED_LAYERS, "body_yellow.svg").toPath()));
        // The SVG is 1024 units wide, so one view pixel is 1024 / width units; for a 512 px layer
        // the (30, 20) drag becomes translate(60.000000, 40.000000).
        float toSvg = 1024f / body.getWidth();
        // (?s) lets .* cross lines. The pattern expects a rotation in the twenties with its
        // centre, a translate, a scale of 1.1x, then the drag's translate with six decimals and a
        // dot (English locale), and later the red fill.
        assertTrue(svg, svg.matches("(?s).*transform=\"rotate\\(2[0-9.]+, [0-9.]+, [0-9.]+\\), translate\\([-0-9.]+, [-0-9.]+\\), scale\\(1\\.1[0-9]+\\), "
                + String.format(Locale.ENGLISH, "translate\\(%.6f, %.6f\\)", 30 * toSvg, 20 * toSvg) + "\".*#FF0000.*"));
        ViewGroup mainSmiley = fragment("main").getView().findViewById(R.id.smiley_layout);
        // The same point on the main screen's smiley shows red, so the saved colour reaches the
        // main view.
        assertEquals(Color.RED, pixel(mainSmiley, x, y));
    }

    @Test
    public void layerFollowsStraightDragsAndBothMovingFingers() throws Exception {
        EditModeFragment edit = enterEditMode();
        tap(edit.getView().findViewById(R.id.tools_listview), 0);
        dismissDialog(GuidePopupDialogFragment.class);
        ViewGroup smiley = edit.getFrameLayout();
        // With only the body chosen, the layer is child 0.
        EditableImageView body = (EditableImageView) smiley.getChildAt(0);
        touch(smiley, 100, 100, 130, 100);
        assertEquals(30f, body.getTranslationX(), 0);

        // both fingers move: the layer turns as far as the line between them
        AppStart.touch(smiley, MotionEvent.ACTION_DOWN, 100, 100);
        // A second finger's down event carries its pointer index, here 1, in the action's index
        // bits.
        AppStart.touch(smiley, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        AppStart.touch(smiley, MotionEvent.ACTION_MOVE, 101, 150, 199, 50);
        // The finger line goes from (100, 0) to (98, -100), so the expected angle is atan2(-100,
        // 98), about -45.6 degrees, within half a degree.
        assertEquals(Math.toDegrees(Math.atan2(-100, 98)), body.getAngle(), 0.5);
    }

    @Test
    public void textFieldHandlesTakeLevelDragsAndLetGoOfTheirFinger() throws Exception {
        enterEditMode();
        bar(R.id.em_text_mode_button).performClick();
        DoneEditText text = openTextEditor();
        // The field is drawn once before any touch, as on screen.
        render(text);
        int width = text.getFieldWidth();
        // A level drag 40 px to the right, starting near the left edge, narrows the field by
        // exactly 40.
        touch(text, 5, 30, 45, 30);
        assertEquals(width - 40, text.getFieldWidth());
        render(text);

        // two fingers on the top border, the second moving 30 px away from the first
        int x = text.getWidth() / 2, narrowed = text.getFieldWidth();
        AppStart.touch(text, MotionEvent.ACTION_DOWN, x, 3);
        // Both fingers are on the top border row, with the second one 100 px below the first.
        AppStart.touch(text, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, 3, x + 1, 103);
        // The second finger moves 30 px further from the first (100 to about 130), so the field
        // widens by 30.
        AppStart.touch(text, MotionEvent.ACTION_MOVE, x, 3, x + 2, 133);
        assertEquals(narrowed + 30, text.getFieldWidth());
    }

    @Test
    public void addTextLayer() throws Exception {
        EditModeFragment edit = enterEditMode();
        bar(R.id.em_text_mode_button).performClick();
        DoneEditText text = openTextEditor();
        // A new text layer has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, bar(R.id.em_delete_button).getVisibility());
        text.setText("Hello big world");
        render(text);
        // size is the field's maximum width; the SVG font size below is scaled by 1024 / size.
        int size = text.getMaxWidth(), width = text.getFieldWidth();
        // the left handle narrows the field, the border drags it
        touch(text, 5, 30, 45, 35);
        render(text);
        // A drag from the middle of the top border moves the field; the saved translation values
        // check it.
        touch(text, text.getWidth() / 2, 3, text.getWidth() / 2 + 20, 33);
        render(text);

        pickColor(Color.BLUE);

        bar(R.id.em_font_button).performClick();
        AppStart.idleUntil(() -> fragment("dialog") instanceof TextFontDialogFragment);
        View font = fragment("dialog").getView();
        font.findViewById(R.id.r_black_radiobutton).performClick();
        font.findViewById(R.id.bold_checkbox).performClick();
        ((SeekBar) font.findViewById(R.id.text_size_seekbar)).setProgress(4);
        font.findViewById(R.id.text_ok).performClick();
        AppStart.idleUntil(() -> fragment("dialog") == null);
        render(text);

        bar(R.id.em_save_button).performClick();
        // Saving a text layer stays in edit mode; the wait ends once the new layer is the frame's
        // second child and the fragment is resumed again.
        AppStart.idleUntil(() -> edit.getFrameLayout().getChildCount() == 2 && edit.isResumed());
        TwoWayGridView tools = edit.getView().findViewById(R.id.tools_listview);
        // The new layer is item 1 of the edit strip, after the body.
        Images layer = (Images) tools.getAdapter().getItem(1);
        assertEquals("text_layer_1.png", layer.mToolIcon);
        assertTrue(new File(BitmapUtils.PATH_TO_EDITED_LAYERS, layer.mToolIcon).isFile());
        File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, layer.mLargeImage);
        String svg = new String(Files.readAllBytes(file.toPath()));
        assertTrue(svg, svg.contains("fill=\"#0000FF\"") && svg.contains("font-weight=\"bold\"")
                && svg.contains("font-family=\"fonts/Roboto_Black.ttf\"") && svg.contains("translation_x=\"60\"")
                && svg.contains("translation_y=\"30\"") && svg.contains("text_field_width=\"" + (width - 40) + "\"")
                && svg.contains(String.format(Locale.ENGLISH, "font-size=\"%f\"", 60 * density() * 1024f / size)));
        // The text is split into at least two text elements: one starts with "Hello " and a later
        // one ends with "world".
        assertTrue(svg, svg.matches("(?s).*<text x=\"[0-9.]+\" y=\"[0-9.]+\">Hello .*</text>.*<text .*>.*world</text>.*"));

        bar(R.id.em_save_button).performClick();
        AppStart.idleUntil(() -> fragment("main") != null && fragment("main").isResumed()
                && ((ViewGroup) fragment("main").getView().findViewById(R.id.smiley_layout)).getChildCount() == 2);
        // Leaving edit mode does not rewrite the text layer's file.
        assertEquals(svg, new String(Files.readAllBytes(file.toPath())));
        // An exact-colour count over 50 shows the blue text drawn on the main screen.
        assertTrue(count(fragment("main").getView().findViewById(R.id.smiley_layout), Color.BLUE) > 50);
    }

    @Test
    public void editAndDeleteTextLayer() throws Exception {
        EditModeFragment edit = enterEditMode();
        bar(R.id.em_text_mode_button).performClick();
        openTextEditor().setText("one");
        bar(R.id.em_save_button).performClick();
        AppStart.idleUntil(() -> edit.getFrameLayout().getChildCount() == 2 && edit.isResumed());
        TwoWayGridView tools = edit.getView().findViewById(R.id.tools_listview);
        // The file is found now so it can be read again after the edit.
        File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, ((Images) tools.getAdapter().getItem(1)).mLargeImage);
        tap(tools, 0);
        // Selecting the first layer brings up the guide popup, which is dismissed before going on.
        dismissDialog(GuidePopupDialogFragment.class);

        // Tapping the saved text layer reopens the editor with its text.
        tap(tools, 1);
        DoneEditText text = openTextEditor();
        assertEquals("one", text.getText().toString());
        // An existing text layer can be deleted, so the button shows.
        assertEquals(View.VISIBLE, bar(R.id.em_delete_button).getVisibility());
        text.setText("two");
        bar(R.id.em_save_button).performClick();
        AppStart.idleUntil(() -> edit.isResumed());
        // The edit rewrites the same file with the new text.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(">two</text>"));
        assertEquals(View.VISIBLE, edit.getFrameLayout().getChildAt(1).getVisibility());

        tap(tools, 1);
        openTextEditor();
        bar(R.id.em_delete_button).performClick();
        AppStart.idleUntil(() -> edit.isResumed());
        assertEquals(1, edit.getFrameLayout().getChildCount());
        // Deleting removes the layer from both the frame and the strip.
        assertEquals(1, tools.getAdapter().getCount());
    }

    private EditModeFragment enterEditMode() throws Exception {
        TwoWayGridView strip = mActivity.findViewById(R.id.tools_listview);
        tap(strip, find(strip, "body_yellow.svg"));
        shadowOf(mActivity).clickMenuItem(R.id.menu_edit_mode);
        AppStart.idleUntil(() -> fragment("edit") != null && fragment("edit").getView() != null
                && ((EditModeFragment) fragment("edit")).getFrameLayout().getChildCount() == 1);
        return (EditModeFragment) fragment("edit");
    }

    private DoneEditText openTextEditor() throws Exception {
        AppStart.idleUntil(() -> mActivity.findViewById(R.id.tm_edittext) != null);
        return mActivity.findViewById(R.id.tm_edittext);
    }

    private float density() {
        return mActivity.getResources().getDisplayMetrics().density;
    }

    /**
     * The bitmap takes the view's current size, so the view must be laid out first;
     * Bitmap.createBitmap rejects a zero width or height.
     */
    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int count(View view, int color) {
        Bitmap bitmap = render(view);
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact ARGB matches count, so blended edge pixels are left out.
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** One finger pressed at (x0, y0), moved to (x1, y1) and lifted. */
    private static void touch(View view, int x0, int y0, int x1, int y1) {
        AppStart.touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        AppStart.touch(view, MotionEvent.ACTION_MOVE, x1, y1);
        AppStart.touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Returns null while no fragment with that tag is added.
     */
    private Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View bar(int id) {
        // The edit buttons sit in the action bar's custom view, not in the activity's layout.
        return mActivity.getSupportActionBar().getCustomView().findViewById(id);
    }

    private void dismissDialog(Class<?> type) throws Exception {
        AppStart.idleUntil(() -> type.isInstance(fragment("dialog")));
        Fragment dialog = fragment("dialog");
        assertTrue(type.isInstance(dialog));
        ((android.support.v4.app.DialogFragment) dialog).dismiss();
        // Waiting until the dialog is gone keeps the next lookup of "dialog" from finding it
        // again.
        AppStart.idleUntil(() -> fragment("dialog") == null);
    }

    private void pickColor(int color) throws Exception {
        bar(R.id.em_color_button).performClick();
        AppStart.idleUntil(() -> fragment("dialog") instanceof ColorDialogFragment);
        View dialog = fragment("dialog").getView();
        ((ColorPicker) dialog.findViewById(R.id.picker)).setColor(color);
        dialog.findViewById(R.id.text_ok).performClick();
        AppStart.idleUntil(() -> fragment("dialog") == null);
    }

    private static int find(TwoWayGridView strip, String largeImage) {
        for (int p = 0; p < strip.getAdapter().getCount(); p++) {
            if (largeImage.equals(((Images) strip.getAdapter().getItem(p)).mLargeImage)) {
                return p;
            }
        }
        // A name missing from the strip fails the test with that name as its message.
        throw new AssertionError(largeImage);
    }

    /** A finger down and up on the cell of item p. */
    private static void tap(TwoWayGridView strip, int p) throws Exception {
        // Child p matches adapter position p only while the strip shows its first item as child 0.
        View cell = strip.getChildAt(p);
        // Cell bounds are in scrolled content coordinates, so the scroll offset is subtracted to
        // get the touch point.
        float x = (cell.getLeft() + cell.getRight()) / 2f - strip.getScrollX(), y = (cell.getTop() + cell.getBottom()) / 2f;
        AppStart.touch(strip, MotionEvent.ACTION_DOWN, x, y);
        AppStart.touch(strip, MotionEvent.ACTION_UP, x, y);
        // The looper runs for one second so the tap's work is done before the caller goes on.
        AppStart.idleUntil(() -> true);
    }

    private static int pixel(View view, int x, int y) {
        return render(view).getPixel(x, y);
    }

    /** Two fingers: the first holds still, the second moves away and round it (rotate and scale). */
    private static void pinch(View view) {
        AppStart.touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        AppStart.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        AppStart.touch(view, MotionEvent.ACTION_MOVE, 100, 100, 230, 150);
        // The second finger lifts first; its index rides in the action bits, as it did on the down
        // event.
        AppStart.touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 230, 150);
        AppStart.touch(view, MotionEvent.ACTION_UP, 100, 100);
    }
}
