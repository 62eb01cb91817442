package com.galrivia.emojidommaker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInStore;
import com.galrivia.emojidommaker.helpers.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part of launching the app as a phone would, with the store's billing
 * stand-in installed. Writes what the screen shows to target/start.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindStore(app);
        Activity activity = launch(app);

        View screen = activity.getWindow().getDecorView();
        // setup() has laid the window out, so the decor view's size is the screen's; a zero width
        // or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen: " + png);
    }

    /**
     * Starts the manifest's launcher activity and lets it run until the tools strip is filled.
     */
    static Activity launch(Application app) throws Exception {
        // a new process: the folders the app keeps in statics are found anew
        BitmapUtils.PATH_TO_EDITED_LAYERS = null;
        BitmapUtils.PATH_TO_PHOTOS = null;
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and makes it visible before the
        // loaders' work is waited for.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idleUntil(() -> {
            ViewGroup tools = activity.findViewById(R.id.tools_listview);
            return tools != null && tools.getChildCount() > 0;
        });
        return activity;
    }

    /** Makes the billing stand-in answer the app's bind, as an installed store would. */
    static void bindStore(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInStore.class.getName()), new StandInStore());
    }

    /** Lets the main looper run, the loaders' threads too, until the condition holds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper's clock by 50 ms and sleeps 50 ms of real time so the
        // loaders' own threads can finish. That allows at most 200 rounds, about 10 s each way. A
        // condition still false then ends the loop without failing, and callers check afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // This always runs, even when the condition held at once. It lets a further second of
        // posted work, such as layout after the change, run, so idleUntil(() -> true) just drains
        // the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Sends a touch event with one pointer per (x, y) pair, pointer ids 0, 1, ... */
    static void touch(View view, int action, float... xy) {
        // An odd number of values leaves the last one unused.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now for every event, so a gesture carries no elapsed
        // time between its events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
