package com.galrivia.emojidommaker;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.galrivia.emojidommaker.adapters.SingleLineToolsAdapter;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.commons.TextLine;
import com.galrivia.emojidommaker.controls.DoneEditText;
import com.galrivia.emojidommaker.controls.EditableImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The rules edit mode rests on: a layer's touch area, a text layer's lines and the strip's marks. */
@RunWith(RobolectricTestRunner.class)
public class EditModeRulesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void touchAreaFollowsTheDrawnLayer() {
        EditableImageView view = new EditableImageView(mApp);
        // The touch area is taken from the last draw, so every change below is drawn before it is
        // checked.
        draw(view, 100);
        assertTrue(view.isPointInROI(5, 5));
        // Edges are inside: 0 counts as in, -1 as out.
        assertTrue(view.isPointInROI(0, 50)); // on an edge
        assertFalse(view.isPointInROI(-1, 50));
        assertFalse(view.isPointInROI(50, 101));

        view.setAngle(45);
        draw(view, 100);
        // The square is turned 45° round its centre (50, 50). Its corners now lie about 70.7 px
        // from the centre straight up, down, left and right, and its sides cross the old diagonals
        // 50 px out. (5, 5) lies 63.6 px out on a diagonal, so it is outside. (50, -10) lies 60 px
        // up, short of the top corner, so it is inside.
        assertFalse(view.isPointInROI(5, 5)); // a corner cut off by the turn
        assertTrue(view.isPointInROI(50, -10)); // a turned corner beyond the old top edge

        view.setAngle(0);
        view.setScale(-80, 0.005f); // 0.6: the square shrinks round its centre to 20..80
        draw(view, 100);
        assertTrue(view.isPointInROI(21, 50));
        assertFalse(view.isPointInROI(15, 50));

        view.translate(30, 0); // the moved square, shrunk round the same centre: 38..98
        draw(view, 100);
        assertFalse(view.isPointInROI(30, 50));
        assertTrue(view.isPointInROI(95, 50));
    }

    @Test
    public void textLinesBreakAtSpacesOrAtTheFieldWidth() throws Exception {
        DoneEditText text = new DoneEditText(mApp);
        text.setLayoutParams(new ViewGroup.LayoutParams(512, 512));
        text.setMaxWidth(512);
        text.setTextSize(20);
        Paint paint = text.getPaint();

        text.setText("");
        draw(text, 512);
        assertTrue(text.getTextLines().isEmpty());

        // The extra pixel makes "aaa bbb c" just fit, so "aaa bbb" is one line and "aaa bbb ccc"
        // must break.
        text.setFieldWidth((int) paint.measureText("aaa bbb c") + 1);
        text.setText("aaa bbb");
        draw(text, 512);
        assertEquals(Arrays.asList("aaa bbb"), texts(text.getTextLines()));

        text.setText("aaa bbb ccc");
        draw(text, 512);
        List<TextLine> lines = text.getTextLines();
        assertEquals(Arrays.asList("aaa bbb ", "ccc"), texts(lines));
        // positions in the 1024-wide SVG space: twice the view's for a 512 px field
        int padding = (int) (15 * mApp.getResources().getDisplayMetrics().density);
        assertEquals(2f * padding, lines.get(0).mX, 0.01);
        assertEquals(2f * padding, lines.get(1).mX, 0.01);
        // Lines are one line height apart in the view, hence two in SVG space.
        assertEquals(2f * text.getLineHeight(), lines.get(1).mY - lines.get(0).mY, 0.01);
        // the last piece is kept whole when it fits, spaces and all
        text.setText("aaa bbb aaa bbbb");
        draw(text, 512);
        assertEquals(Arrays.asList("aaa bbb ", "aaa bbbb"), texts(text.getTextLines()));

        // a word longer than the field is cut at the width
        text.setFieldWidth((int) paint.measureText("abcd") + 1);
        text.setText("abcdefghij");
        draw(text, 512);
        assertEquals(Arrays.asList("abcd", "efgh", "ij"), texts(text.getTextLines()));

        // a field narrower than one glyph still gives each glyph a line
        text.setFieldWidth((int) paint.measureText("a") / 2);
        text.setText("ab");
        // A breaker that never advances on a field narrower than one glyph would hang. Run on a
        // daemon thread with a 10 s limit, it fails the test with a timeout and does not block the
        // run.
        FutureTask<List<TextLine>> narrow = new FutureTask<>(text::getTextLines);
        Thread thread = new Thread(narrow);
        thread.setDaemon(true);
        thread.start();
        assertEquals(Arrays.asList("a", "b"), texts(narrow.get(10, TimeUnit.SECONDS)));
    }

    @Test
    public void stripMarksMoveWithTheItemsAfterADeletedOne() {
        SingleLineToolsAdapter strip = new SingleLineToolsAdapter(mApp, new ArrayList<Images>());
        Images text = new Images(Category.Other, "text_layer_1.svg", "text_layer_1.png");
        strip.add(text);
        strip.addEmptyImage();
        strip.delete(text);
        // Before the delete the empty mark was at 1. Removing item 0 must move it to 0 and not
        // leave it at 1.
        assertTrue(strip.isEmptyImage(0));
        assertFalse(strip.isEmptyImage(1));
    }

    private static List<String> texts(List<TextLine> lines) {
        List<String> texts = new ArrayList<>();
        for (TextLine line : lines) {
            texts.add(line.mText);
        }
        return texts;
    }

    /** Lays the view out as a square and draws it, as the screen does. */
    private static void draw(View view, int size) {
        // EXACTLY forces both sides to size whatever the view asks for, so positions are
        // reproducible.
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, size, size);
        view.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
    }
}
