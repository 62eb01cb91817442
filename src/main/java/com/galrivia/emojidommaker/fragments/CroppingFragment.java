/*
 * Lets the user crop an SVG smiley read from a file and saves the cropped area as an image.
 * onCreateView renders the SVG behind a CroppingImageView, and a one-shot pre-draw listener sizes
 * that view to a centered square. onActivityCreated freezes orientation and installs an action bar
 * with cancel and save buttons. onTouch feeds each pointer into mPointersMap and the crop view:
 * with one point of contact a move calls translate, with two it calls setScale with the change in
 * finger spacing, and each new down that brings the count to three or more toggles the lock. Save
 * maps the crop rectangle into SVG document units, sets it as the view box, writes the bitmap,
 * reports to the target MainMakerFragment's MenuHandler and goes back, and onDetach undoes the
 * orientation, ads and handler state.
 */
package com.galrivia.emojidommaker.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.EMakerMainActivity;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.TouchPoint;
import com.galrivia.emojidommaker.controls.CroppingImageView;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.MenuHandler;
import com.galrivia.emojidommaker.helpers.PermissionsHelper;
import com.galrivia.emojidommaker.helpers.SingleFileMediaScanner;
import com.galrivia.emojidommaker.helpers.SnackbarHelper;
import com.galrivia.emojidommaker.helpers.TypeFaces;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class CroppingFragment extends Fragment implements View.OnTouchListener {

    private static final String FILE_PATH = "filePath";
    /**
     * Request code that onRequestPermissionsResult matches, also passed again when the snackbar
     * asks once more.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 653;
    CroppingImageView mCropView;
    /**
     * Touch state keyed by pointer id. Entries stay after their pointer goes up, with mIsDown and
     * mIsValid cleared, and a later down with the same id overwrites them.
     */
    Hashtable<Integer, TouchPoint> mPointersMap;
    WeakReference<EMakerMainActivity> mActivity;
    private Snackbar mPermissionDeniedSnackbar;
    /**
     * Parsed document set in showSmiley. It stays null when there is no path or reading or parsing
     * fails, and saveCroppedSmiley then reports failure instead of saving.
     */
    SVG mSVG;

    public static CroppingFragment newInstance(String filePath) {
        CroppingFragment cropFragment = new CroppingFragment();
        // Set arguments
        Bundle args = new Bundle();
        args.putString(FILE_PATH, filePath);
        cropFragment.setArguments(args);
        return cropFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_crop_image, container, false);

        ImageView smiley = rootView.findViewById(R.id.smiley_imageview);
        // Parse and missing-file errors are reported inside showSmiley; an IOException reaching
        // here comes from closing the stream.
        try {
            showSmiley(smiley);
        } catch (IOException ioExcep) {
            showErrorToast();
        }
        mCropView = rootView.findViewById(R.id.crop_imageview);
        // The listener removes itself after its first run, so the square sizing happens once.
        mCropView.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
        mCropView.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = new WeakReference<>((EMakerMainActivity) getActivity());

        // Do not allow the screen orientation to change
        // until the user has finished cropping the smiley
        mActivity.get().freezeScreenOrientation();

        mPointersMap = new Hashtable<>();
        // Set CroppingFragment ActionBar appearance
        LinearLayout cropToolbarLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.cropping_actionbar_layout, null);
        cropToolbarLayout.findViewById(R.id.em_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        cropToolbarLayout.findViewById(R.id.em_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Disabled at once so repeated taps cannot start a second save or permission
                // request; it is enabled again only when the permission is denied.
                button.setEnabled(false);
                if (PermissionsHelper.hasWriteExternalStoragePermission(getActivity())) {
                    saveCroppedSmiley();
                } else {
                    requestWriteExternalStoragePermission();
                }
            }
        });

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The mask covers home, title and custom, and only DISPLAY_SHOW_CUSTOM is set, so the
        // title and home are hidden and the custom toolbar is shown.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(cropToolbarLayout,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onDetach() {
        // onDetach undoes onActivityCreated: ads come back unless ads are turned off, rotation is
        // allowed again, and the MenuHandler's processing flag is cleared when the handler exists.
        if (!((EMakerApplication) mActivity.get().getApplication()).getNoAds()) {
            mActivity.get().showAds();
        }

        mActivity.get().allowScreenRotation();

        MenuHandler menuHandler = ((MainMakerFragment) getTargetFragment()).getMenuHandler();
        if (menuHandler != null) {
            menuHandler.setImageProcessingOperationInAction(false);
        }
        super.onDetach();
    }

    @SuppressLint("InlinedApi")
    private void showSmiley(ImageView smiley) throws IOException {
        String filePath = getArguments().getString(FILE_PATH);
        // With no path nothing is drawn and mSVG stays null.
        if (filePath == null) {
            return;
        }
        InputStream srcStream = null;
        try {
            srcStream = new BufferedInputStream(new FileInputStream(filePath));
            mSVG = SVG.getFromInputStream(srcStream);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Draw the picture in a software layer
                smiley.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
            }
            // Registered before rendering so that image and font references inside the SVG are
            // resolved through mFileResolver during renderToPicture.
            mSVG.registerExternalFileResolver(mFileResolver);
            Picture picture = mSVG.renderToPicture();
            Drawable drawable = new PictureDrawable(picture);
            smiley.setImageDrawable(drawable);
        } catch (SVGParseException svgExcep) {
            showErrorToast();
        } catch (FileNotFoundException fnfExcep) {
            showErrorToast();
        } finally {
            // The stream is closed on success and on every caught error.
            if (srcStream != null) {
                srcStream.close();
            }
        }
    }

    private void showErrorToast() {
        ((MainMakerFragment) getTargetFragment()).getMenuHandler().onCroppingFail();
    }

    private void saveCroppedSmiley() {
        // Rectangle in the crop view's own pixels.
        final Rect coordinatesOnSmiley = mCropView.getCroppingRect();

        // Map the cropping rectangle onto the 1024x1024 document
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
        // Each edge is divided by the view size and scaled by SVG_VIEWPORT_MAX. For example, with
        // a width of 800, left 200 and right 600, docPaddingLeft is 0.25 and docWidth 0.5 of
        // SVG_VIEWPORT_MAX. The pre-draw listener makes width and height equal, so both axes use
        // the same scale.
        final float docPaddingLeft = (float) coordinatesOnSmiley.left / params.width * BitmapUtils.SVG_VIEWPORT_MAX;
        final float docWidth = (float) (coordinatesOnSmiley.right - coordinatesOnSmiley.left) / params.width * BitmapUtils.SVG_VIEWPORT_MAX;
        final float docPaddingTop = (float) coordinatesOnSmiley.top / params.height * BitmapUtils.SVG_VIEWPORT_MAX;
        final float docHeight = (float) (coordinatesOnSmiley.bottom - coordinatesOnSmiley.top) / params.height * BitmapUtils.SVG_VIEWPORT_MAX;

        MenuHandler menuHandler = null;
        if (getTargetFragment() != null) {
            menuHandler = ((MainMakerFragment) getTargetFragment()).getMenuHandler();
        }

        if (mSVG != null) {
            // The view box limits the document to the cropped region before the bitmap is taken
            // from mSVG.
            mSVG.setDocumentViewBox(docPaddingLeft, docPaddingTop, docWidth, docHeight);
            File croppedImageFile = BitmapUtils.createFileInEmojidom(getActivity());
            BitmapUtils.saveToFile(croppedImageFile, BitmapUtils.getBitmapFromPicture(mSVG));
            new SingleFileMediaScanner(getActivity(), croppedImageFile);
            if (menuHandler != null) {
                menuHandler.onCroppingSuccess();
            }
        } else {
            if (menuHandler != null) {
                menuHandler.onCroppingFail();
            }
        }
        // Leaves the screen after success or failure, the same way the cancel button does.
        getActivity().onBackPressed();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int action = event.getAction();
        final int pointersCount = event.getPointerCount();
        int actionCode = action & MotionEvent.ACTION_MASK;
        /*
         * Action codes 5 and 6 correspond to events that are unique
         * to ACTION_POINTER_DOWN and ACTION_POINTER_UP.
         * However, we treat these events the same with ACTION_DOWN and ACTION_UP.
         */
        if (actionCode < 7 && actionCode > 4) {
            // For example, ACTION_POINTER_DOWN (5) becomes 0, which is ACTION_DOWN, and
            // ACTION_POINTER_UP (6) becomes 1, which is ACTION_UP.
            actionCode = actionCode - 5;
        }
        // Pointer index in MotionEvent object that is responsible for current event
        int pointerIndex = 0;
        if (pointersCount > 1) {
            // The index bits name the pointer that went down or up. When there is one pointer,
            // index 0 is used.
            pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        final int pointerId = event.getPointerId(pointerIndex);
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN : handleActionDown(pointerIndex, pointerId, event); break;
            case MotionEvent.ACTION_MOVE : handleActionMove(pointersCount, event); break;
            case MotionEvent.ACTION_UP : handleActionUp(pointerIndex, pointerId, event); break;
        }
        // Every event is consumed so that the rest of the gesture keeps arriving here.
        return true;
    }

    private void handleActionDown(int pointerIndex, int pointerId, MotionEvent event) {
        if (mCropView == null) {
            return;
        }
        final int xCoord = (int) event.getX(pointerIndex);
        final int yCoord = (int) event.getY(pointerIndex);
        // Create an object that contains all information about event
        TouchPoint touchPoint = new TouchPoint(xCoord, yCoord, pointerId, pointerIndex);
        // Mark this touch point as "invalid" (not appropriate)
        touchPoint.mIsValid = false;
        touchPoint.mIsDown = true;
        // Try to add these coordinates to CroppingImageView
        mCropView.addTouchPoint(touchPoint);
        // Three or more fingers on the screen toggle the lock
        if (mCropView.getCountPointsOfContact() >= 3) {
            mCropView.setIsLocked(!mCropView.getIsLocked());
        }
        // The point is marked valid only after the crop view has taken it and the lock check is
        // done, and it is stored so later MOVE and UP events find it.
        touchPoint.mIsValid = true;
        mPointersMap.put(pointerId, touchPoint);
    }

    private void handleActionUp(int pointerIndex, int pointerId, MotionEvent event) {
        // The only meaningful argument is {@pointerId}
        if (mCropView == null) {
            return;
        }
        // The point is removed from the crop view only if it was valid. The map entry is kept but
        // marked up and invalid, so moves for this id do nothing until a new down.
        TouchPoint touchPoint = mPointersMap.get(pointerId);
        if (touchPoint != null) {
            if (touchPoint.mIsValid) {
                mCropView.removeTouchPoint(pointerId);
            }
            touchPoint.mIsValid = false;
            touchPoint.mIsDown = false;
            mPointersMap.put(pointerId, touchPoint);
        }
    }

    private void handleActionMove(int pointersCount, MotionEvent event) {
        if (mCropView == null) {
            return;
        }
        // A move event carries all active pointers, so each one's new position is compared with
        // its stored position.
        for (int i = 0; i < pointersCount; i++) {
            final int pointerId = event.getPointerId(i);
            final int newXCoord = (int) event.getX(i);
            final int newYCoord = (int) event.getY(i);
            TouchPoint touchPoint = mPointersMap.get(pointerId);
            // If an attempt to move a finger is valid,
            // try to move smiley or change its scale
            if (touchPoint != null) {
                if (touchPoint.mIsValid) {
                    // Deltas are measured from the position stored at the end of the previous
                    // move, so each event applies only the increment since then.
                    final int moveX = newXCoord - touchPoint.mCoordinates.x;
                    final int moveY = newYCoord - touchPoint.mCoordinates.y;
                    // Either axis may change; a move purely horizontal or vertical is applied
                    // too.
                    if ((moveX != 0 || moveY != 0)
                            && (Math.abs(moveX) >= 1 || Math.abs(moveY) >= 1)) {
                        // The count comes from the crop view, not from the event; with three or
                        // more points of contact no translate or scale is applied.
                        final int countPointsOfContact = mCropView.getCountPointsOfContact();
                        mCropView.invalidate();
                        try {
                            if (countPointsOfContact == 1) {
                                mCropView.translate(moveX, moveY);
                            } else if (countPointsOfContact == 2) {
                                // This is a case when there are two fingers on the screen and
                                // one of them moves or both of them move.
                                TouchPoint[] pointsOfContact = mCropView.getPointsOfContact();
                                TouchPoint otherPoint;
                                // The other finger is whichever of the two contacts has a
                                // different pointer id from the one moving.
                                if (pointsOfContact[0].mPointerId != pointerId) {
                                    otherPoint = pointsOfContact[0];
                                } else {
                                    otherPoint = pointsOfContact[1];
                                }
                                final float initialDistance =
                                        getDistance(otherPoint.mCoordinates.x,
                                                otherPoint.mCoordinates.y,
                                                touchPoint.mCoordinates.x,
                                                touchPoint.mCoordinates.y);
                                final float finalDistance =
                                        getDistance(otherPoint.mCoordinates.x,
                                                otherPoint.mCoordinates.y,
                                                newXCoord,
                                                newYCoord);
                                // The scale change is the pixel difference in finger spacing, e.g.
                                // spacing going from 100 to 130 gives +30; the other finger is
                                // taken where it last was.
                                final int scaleChange = (int) (finalDistance - initialDistance);
                                mCropView.setScale(scaleChange);
                            }
                        } catch (Exception excep) {
                            // Ignore
                        }
                    }
                }
            }
            // The position is stored even when no move was applied, so the next delta starts from
            // here.
            touchPoint.mCoordinates.x = newXCoord;
            touchPoint.mCoordinates.y = newYCoord;
            mPointersMap.put(pointerId, touchPoint);
        }
    }

    /**
     * Euclidean distance. For example, (0,0) to (3,4) gives 5.
     */
    private float getDistance(int x1, int y1, int x2, int y2) {
        final int differenceX = x2 - x1;
        final int differenceY = y2 - y1;
        return (float) Math.sqrt(
                differenceX * differenceX
                        + differenceY * differenceY
        );
    }

    /**
     * Images named in the SVG are decoded from BitmapUtils.PATH_TO_PHOTOS after the directory
     * check; BitmapFactory returns null for a file it cannot decode. Fonts are looked up by family
     * through TypeFaces, and weight and style are not used.
     */
    protected SVGExternalFileResolver mFileResolver = new SVGExternalFileResolver() {
        @Override
        public Bitmap resolveImage(String filename) {
            BitmapUtils.checkPhotosDirectoryExistence(getActivity());
            return BitmapFactory.decodeFile(BitmapUtils.PATH_TO_PHOTOS + "/" + filename);
        }
        @Override
        public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
            return TypeFaces.get(getActivity(), fontFamily);
        }
    };

    ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCropView.getLayoutParams();
            // Make the cropping view a centered square that fits its parent
            final int containerHeight = ((RelativeLayout) mCropView.getParent()).getHeight();
            final int containerWidth = ((RelativeLayout) mCropView.getParent()).getWidth();
            // The smaller side wins. For example, a 1080x1500 container gives a 1080 square with
            // top and bottom margins of 210 and side margins of 0.
            final int targetSize = (containerWidth < containerHeight)? containerWidth : containerHeight;
            if (params.width != targetSize || params.height != targetSize) {
                params.leftMargin = (containerWidth - targetSize) / 2;
                params.topMargin = (containerHeight - targetSize) / 2;
                params.rightMargin = (containerWidth - targetSize) / 2;
                params.bottomMargin = (containerHeight - targetSize) / 2;
                params.width = targetSize;
                params.height = targetSize;
                mCropView.setLayoutParams(params);
            }
            mCropView.getViewTreeObserver().removeOnPreDrawListener(this);
            // Returning true lets the current draw go on; the new params take effect on the next
            // layout.
            return true;
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestWriteExternalStoragePermission() {
        // Any snackbar from an earlier denial is dismissed before asking again.
        dismissPermissionDeniedSnackbar();
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // A grant goes straight to saving, the same as when the permission was already held at
            // the tap.
            if (PermissionsHelper.isGranted(grantResults)) {
                saveCroppedSmiley();
            } else {
                // The save button was disabled when it was tapped; without the permission the
                // user may tap it again.
                ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
                        .findViewById(R.id.em_save_button).setEnabled(true);
                dismissPermissionDeniedSnackbar();
                showStoragePermissionDeniedSnackbar(permissions, requestCode);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void dismissPermissionDeniedSnackbar() {
        if (mPermissionDeniedSnackbar != null && mPermissionDeniedSnackbar.isShownOrQueued()) {
            mPermissionDeniedSnackbar.dismiss();
        }
    }

    private void showStoragePermissionDeniedSnackbar(final String[] permissions, final int requestCode) {
        // The snackbar's OK asks once more for the first requested permission under the same
        // request code.
        mPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.storage_permission_denied, SnackbarHelper.MED_SNACK);
        mPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionsHelper.askPermissionOnceMore(CroppingFragment.this, permissions[0], requestCode);
            }
        });
        mPermissionDeniedSnackbar.show();
    }

}
