/*
 * Drives the photo-body flow of the main screen under Robolectric. Each test taps the photo tool
 * and picks "choose" from the take/choose dialog. One path feeds a generated picture through the
 * chooser result and the cropper activity, then waits for the crop to appear in the smiley layout;
 * the other denies the storage permission and waits for the snackbar. mApp and mActivity are set
 * again before every test, and the helpers build the picture, click the tools grid and read the
 * bitmap shown in the layout's first child.
 */
package com.galrivia.emojidommaker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrivia.emojidommaker.fragments.MainMakerFragment;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.jess.ui.TwoWayGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A photo as the smiley's body, through the take/choose dialog, the permission and the
 * cropper.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    private Application mApp;
    private Activity mActivity;

    /**
     * Runs before every test, so each one starts from a newly launched main activity in the
     * application Robolectric supplies.
     */
    @Before
    public void launch() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppStart.bindStore(mApp);
        mActivity = AppStart.launch(mApp);
    }

    /**
     * A chosen 300x200 picture, red with 50 px green bands left and right, is cropped to its red
     * centre square, which then shows as the body. With another part added, a new picture
     * replaces it.
     */
    @Test
    public void chosenPhotoIsCroppedIntoTheBody() throws Exception {
        // The permission is granted up front so that choosePhoto goes straight to the chooser
        // rather than to the permission request that the denial test follows.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        cropChosenPicture(Color.RED);

        TwoWayGridView tools = mActivity.findViewById(R.id.tools_listview);
        // The trailing note names position 4 as the eyes tool. Adding that part means the second
        // crop must replace the existing body picture, and the switch to blue keeps the check from
        // passing on the red left over from the first crop.
        tools.performItemClick(tools.getChildAt(4), 4, tools.getAdapter().getItemId(4)); // eyes
        cropChosenPicture(Color.BLUE);
    }

    /**
     * Chooses a picture whose centre square has the given colour, crops it and sees it as the body.
     */
    private void cropChosenPicture(int colour) throws Exception {
        // The picture is green, with x 50..250 filled in the given colour, so its centred 200x200
        // square is entirely that colour and only the two side bands are green.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        Paint centre = new Paint();
        centre.setColor(colour);
        new Canvas(picture).drawRect(50, 0, 250, 200, centre);
        // The picture is saved as a PNG in the cache so the chooser result can point at it with a
        // file Uri.
        File picked = new File(mApp.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        choosePhoto();
        ShadowActivity main = shadowOf(mActivity);
        Intent gallery = main.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // Answering the chooser with the file's Uri should make the activity start the cropper
        // next, which the following assertions check.
        main.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = main.getNextStartedActivityForResult().intent;
        assertEquals(ImageCropperActivity.class.getName(), crop.getComponent().getClassName());
        String path = crop.getStringExtra("image-path");
        // The cropper reads and writes this one path, so decoding it after the save returns the
        // crop's output.
        assertEquals(new File(BitmapUtils.PATH_TO_PHOTOS, BitmapUtils.BITMAP_FILE).getPath(), path);
        assertEquals("true", crop.getStringExtra("crop"));
        assertEquals(Bitmap.CompressFormat.PNG, crop.getSerializableExtra("outputFormat"));
        assertFalse(crop.getBooleanExtra("scale", true));

        // The cropper is built as its own activity from the captured intent. Pressing save must
        // return RESULT_OK and leave a 200x200 file, which is the 300x200 picture cut to a square
        // the size of its height.
        Activity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).setup().get();
        cropper.findViewById(R.id.em_save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());

        main.receiveResult(crop, Activity.RESULT_OK, null);
        // Because the body is drawn after posted work, the wait repeats until the sampled pixel
        // matches, and the assertions then confirm the result.
        ViewGroup smiley = mActivity.findViewById(R.id.smiley_layout);
        // the layer draws the photo into 72..952 of 1024: its left edge is the crop's
        AppStart.idleUntil(() -> shownBitmap(smiley) != null && leftEdge(shownBitmap(smiley)) == colour);
        assertNotNull(shownBitmap(smiley));
        assertEquals(colour, leftEdge(shownBitmap(smiley)));
    }

    private static int leftEdge(Bitmap body) {
        // The pixel is sampled at x = width*100/1024, halfway down. For a 1024-wide bitmap that is
        // x 100, inside the 72..952 photo span. Multiplying before dividing keeps the ratio for
        // other widths: 512 gives 50.
        return body.getPixel(body.getWidth() * 100 / 1024, body.getHeight() / 2);
    }

    @Test
    public void deniedStoragePermissionShowsSnackbar() throws Exception {
        // With the permission denied, choosePhoto ends in a permission request instead of the
        // chooser.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        choosePhoto();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The activity's callback is called directly with the request's own code and permissions
        // plus PERMISSION_DENIED, as the system would answer.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AppStart.idleUntil(() -> mActivity.findViewById(R.id.snackbar_text) != null);
        TextView snackbar = mActivity.findViewById(R.id.snackbar_text);
        assertEquals(mActivity.getString(R.string.storage_permission_denied), snackbar.getText().toString());
    }

    /**
     * Taps the photo body tool and picks "choose" from the dialog it offers.
     */
    private void choosePhoto() {
        TwoWayGridView tools = mActivity.findViewById(R.id.tools_listview);
        int p = MainMakerFragment.BITMAP_POSITION;
        tools.performItemClick(tools.getChildAt(p), p, tools.getAdapter().getItemId(p));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog must list "take" and then "choose" in that order, because item 1 is clicked
        // as "choose".
        assertArrayEquals(new CharSequence[]{mActivity.getString(R.string.select_image_dialog_option_take),
                mActivity.getString(R.string.select_image_dialog_option_choose)}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
    }

    private static Bitmap shownBitmap(ViewGroup smiley) {
        // The layout's first child is read as the body ImageView. The method returns null when no
        // BitmapDrawable is set, which the wait above treats as not shown yet.
        Drawable drawable = ((ImageView) smiley.getChildAt(0)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
