package com.galrivia.emojidommaker;

import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.galrivia.emojidommaker.controls.CroppingImageView;
import com.galrivia.emojidommaker.helpers.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The rules the save job rests on: the crop frame's bounds and the bitmap sample size. */
@RunWith(RobolectricTestRunner.class)
public class OutputRulesTest {

    @Test
    public void cropFrameStaysInsideTheView() {
        CroppingImageView view = new CroppingImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 200);
        // The frame starts inset by 3 px on every side of the 200 px view.
        assertEquals(new Rect(3, 3, 197, 197), view.getCroppingRect());
        // moved past an edge: pushed back, size kept
        view.translate(-50, -30);
        // Moving by -50,-30 from 3,3 would pass the edge, so the frame is clamped to 0,0 and keeps
        // its 194 px size.
        assertEquals(new Rect(0, 0, 194, 194), view.getCroppingRect());
        // shrunk: never below a fifth of the width, around the centre
        view.setScale(-1000);
        // The smallest frame is 40 px, a fifth of 200. It is centred on the view at 100, not on
        // the frame's own centre at 97.
        assertEquals(new Rect(80, 80, 120, 120), view.getCroppingRect());
        view.translate(500, 500);
        // Pushed back to the far edge: 200 - 40 = 160.
        assertEquals(new Rect(160, 160, 200, 200), view.getCroppingRect());
        // grown: clipped to the view
        view.setScale(1000);
        // Growing is clipped to the view's 200 px.
        assertEquals(new Rect(0, 0, 200, 200), view.getCroppingRect());
        // Once locked, scale and translate leave the frame as it is.
        view.setIsLocked(true);
        view.setScale(-50);
        view.translate(10, 10);
        assertEquals(new Rect(0, 0, 200, 200), view.getCroppingRect());
    }

    @Test
    public void sampleSizeIsTheSmallerRatio() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 1000;
        options.outHeight = 600;
        // 1000/200 = 5 and 600/200 = 3, so the smaller ratio, 3, is used.
        assertEquals(3, BitmapUtils.calculateInSampleSize(options, 200, 200));
        options.outHeight = 100;
        // With the height already at or below the request, the sample size is 1.
        assertEquals(1, BitmapUtils.calculateInSampleSize(options, 200, 200));
        options.outWidth = 150;
        assertEquals(1, BitmapUtils.calculateInSampleSize(options, 200, 200));
    }
}
