/*
 * Base for the editor fragments: it loads image rows through two cursor loaders, rebuilds saved
 * Images from status rows, and sizes the drawing area and the tool grid. onActivityCreated must
 * run first, because it creates the content map, the image loader and the weak activity reference
 * that loadData, onCreateLoader, stopMonitoring and the SVG resolver all read. loadData restarts a
 * loader, onCreateLoader builds the matching query, and onLoadFinished sends the cursor either to
 * the getImagesFromDatabase hook or to restoreSmileyContent. restoreSmileyContent passes each
 * rebuilt image to attachRestoredImage, and the status loader is then destroyed. Both hooks are
 * empty here and can be overridden, and updateIndexes keeps the positions stored in mSmileyContent
 * in step.
 */
package com.galrivia.emojidommaker.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.SparseArrayCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.caverock.androidsvg.SVGExternalFileResolver;
import com.jess.ui.TwoWayGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.EMakerMainActivity;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.data.DataConstants;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.TypeFaces;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment that shares common fields and methods between the main fragments.
 */
public class SmileyContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on these to pick the query and the
     * handler.
     */
    protected static final int IMAGES_LOADER_ID = 100;
    protected static final int SMILEY_STATUS_LOADER = 200;
    /**
     * Direction values for updateIndexes: +1 shifts later positions up after an insert, -1 shifts
     * them down after a removal.
     */
    protected static final int VIEW_ADDED = 1;
    protected static final int VIEW_REMOVED = -1;

    protected Handler mDataHandler;
    protected FrameLayout mSmileyLayout;
    protected ImageLoader mImageLoader;
    protected int mLastKey = 4;
    /**
     * Images keyed by int; each value also carries its own mPositionIndex, which is separate from
     * the key.
     */
    protected SparseArrayCompat<Images> mSmileyContent;
    protected final Logger logger = LoggerFactory.getLogger(SmileyContentFragment.class);
    /**
     * Resolves files that an SVG references: images are decoded from the photos folder by file
     * name, and fonts are looked up by family name. Both call getMainActivity, so they need
     * onActivityCreated to have run.
     */
    protected SVGExternalFileResolver mFileResolver = new SVGExternalFileResolver(){
        @Override public Bitmap resolveImage(String filename)
        {
            BitmapUtils.checkPhotosDirectoryExistence(getMainActivity());//make sure Photos folder exists
            // decodeFile returns null when the file is missing or cannot be decoded, so the SVG
            // then gets a null bitmap.
            return (BitmapFactory.decodeFile(BitmapUtils.PATH_TO_PHOTOS+"/"+filename));
        }
        @Override public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle)
        {
            return TypeFaces.get(getMainActivity(), fontFamily);
        }
    };


    /**
     * Weak reference, so the fragment does not keep the activity alive; it stays null until
     * onActivityCreated, and get() can return null once the activity is gone.
     */
    WeakReference<EMakerMainActivity> mActivity = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        mDataHandler = new Handler();
        mSmileyContent = new SparseArrayCompat<>();
        mImageLoader = ImageLoader.getInstance();
        mActivity = new WeakReference<EMakerMainActivity>((EMakerMainActivity) getActivity());
    }


    /**
     * If there are no ads remove empty space on the left or at the bottom depending on orientation
     */
    protected void initToolsList(TwoWayGridView toolsGridView) {
        // The grid changes only when ads are turned off; otherwise it keeps its inflated layout.
        // Portrait gets two rows with twice the tab bar height, and landscape gets two columns
        // with twice the tab bar width.
        if (((EMakerApplication) getActivity().getApplication()).getNoAds()) {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                toolsGridView.setNumRows(2);
                toolsGridView.setNumColumns(-1);
                ViewGroup.LayoutParams params = toolsGridView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.tab_bar_size) * 2;
                toolsGridView.setLayoutParams(params);

            } else {
                toolsGridView.setNumColumns(2);
                toolsGridView.setNumRows(-1);
                ViewGroup.LayoutParams params = toolsGridView.getLayoutParams();
                params.width = getResources().getDimensionPixelSize(R.dimen.tab_bar_size) * 2;
                toolsGridView.setLayoutParams(params);
            }
        }
    }


    // After the view was drawn the margins are reset
    // Every time layout changes so does it's top and bottom, so in order to make layout square with margins set as
    // necessary, an observer is added
    public void resetLayoutMargins(){
        // Needs measured sizes, so it runs from the pre-draw listener set in initSmileyLayout; the
        // cast requires the parent to be a RelativeLayout.
        if (mSmileyLayout != null && mSmileyLayout.getLayoutParams()!= null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSmileyLayout.getLayoutParams();

            int height = mSmileyLayout.getHeight();
            int width=mSmileyLayout.getWidth();

            // skip if the layout is already square
            if (layoutParams.width != layoutParams.height) {

                // Takes the shorter side and splits the leftover evenly: a 1080x1500 layout gets
                // size 1080, marginH 0 and marginV (1500-1080)/2 = 210 at top and bottom.
                int size = width<height?width:height;
                int marginH = (width - size)/2;
                int marginV = (height - size)/2;

                layoutParams.setMargins(marginH, marginV, marginH, marginV);
                layoutParams.width = size;
                // Once width and height both equal size, later calls skip the block through the
                // squareness check.
                layoutParams.height = size;

                mSmileyLayout.setLayoutParams(layoutParams);
            }
        }
    }

    protected void initSmileyLayout(View view){
        mSmileyLayout = view.findViewById(R.id.smiley_layout);
        // The listener removes itself after its first call, so the margins are set once, just
        // before the first draw, when the view has real dimensions; returning true lets that draw
        // go ahead.
        mSmileyLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                resetLayoutMargins();
                mSmileyLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    public EMakerMainActivity getMainActivity(){
        return mActivity.get();
    }



    /**
     * This method assures that all the images stored in the fragment have the right indexes after adding/removing an
     * item anywhere in the list
     * i.e. after removing one item the indexes after this item are reduced by 1
     */
    protected void updateIndexes(int positionIndex, int direction){
        // Shifts every stored image at or after positionIndex by direction, and keys stay the
        // same. Example: with positions 0, 2, 3 left after removing position 1, calling (1,
        // VIEW_REMOVED) gives 0, 1, 2; calling (1, VIEW_ADDED) on 0, 1, 2, 3 gives 0, 2, 3, 4.
        for (int i=0; i<mSmileyContent.size(); i++){
            Images image = mSmileyContent.valueAt(i);
            if (image.mPositionIndex >= positionIndex) {
                image.mPositionIndex += direction;
                int j = mSmileyContent.indexOfValue(image);
                int key = mSmileyContent.keyAt(j);
                mSmileyContent.put(key, image);
            }
        }
    }


    /**
     * Hook for subclasses to handle the images loaded from the database
     */
    protected void getImagesFromDatabase(Cursor cursor){
    }


    /**
     * Restart the loader with the given id
     */
    protected void loadData(int loaderID){
        // restartLoader drops any loader already under this id and builds a new one through
        // onCreateLoader; nothing happens when the activity is gone.
        if(mActivity.get()!=null) {
            mActivity.get().getSupportLoaderManager().restartLoader(loaderID, null, this);
        }
    }

    protected void attachRestoredImage(Images image){
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a constant entry so outState is never empty when the superclass saves into it.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private void stopMonitoring(int loaderID){
        // Destroying the status loader after its delivery keeps it from handing over the cursor
        // again, so the restore runs once per loadData call.
        LoaderManager loaderManager = mActivity.get().getSupportLoaderManager();
        Loader<Cursor> loader = loaderManager.getLoader(loaderID);
        if (loader!=null) {
            loaderManager.destroyLoader(loaderID);
        }
    }

    /**
     * Restore changes after the application was interrupted
     */
    protected void restoreSmileyContent(Cursor cursor){
        // A null or closed cursor is ignored; otherwise the image loader's memory cache is cleared
        // before the images are rebuilt.
        if (cursor == null || cursor.isClosed()) return;

        mImageLoader.clearMemoryCache();

        if (cursor.getCount()>0) {
            cursor.moveToFirst();

            do {

                // Column indexes follow the SMILEY_STATUS_LOADER projection: category,
                // large_image, tool_icon, is_hair_unique, position, was_edited, color, orig_color.
                // The category text must match a name that Category.valueOf accepts.
                Category category = Category.valueOf(cursor.getString(0));
                String largeImage = cursor.getString(1);
                String toolImage = cursor.getString(2);

                Images image = new Images(category, largeImage, toolImage);

                // Integer flags are stored as 1 for true; any other value reads as false.
                image.mIsHairUnique = (cursor.getInt(3) == 1);

                image.mPositionIndex = cursor.getInt(4);


                image.mWasEdited = (cursor.getInt(5) == 1);

                // A NULL color column marks an image without a fill color, and mFillColor is then
                // left unset.
                boolean hasColor = !cursor.isNull(6);

                if (hasColor) {
                    image.mHasColor = true;
                    image.mFillColor = cursor.getString(6);
                    if (image.mFillColor == null){
                        logger.info("SmileyContentFragment.restoreSmileyContent() "+image.mLargeImage);
                        logger.info("SmileyContentFragment.restoreSmileyContent() mFillColor is set to null");
                    }
                } else {
                    image.mHasColor = false;
                }

                boolean hasOrigColor = !cursor.isNull(7);

                if (hasOrigColor) {
                    image.mOriginalColor = cursor.getString(7);
                }

                // Any large image name containing bitmap sets mIsBitmap.
                if (largeImage.contains("bitmap")) {
                    image.mIsBitmap = true;
                }

                // Images reach the hook in cursor order, which is ascending position.
                attachRestoredImage(image);

            } while (cursor.moveToNext());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;
        String[] projection = null;

        // Any other id leaves the loader null.
        switch (id){

            case IMAGES_LOADER_ID:

                // Five columns, delivered to getImagesFromDatabase in this order.
                projection = new String[]{"category", "large_image", "tool_icon", "is_hair_unique", "color"};

                cursorLoader = new CursorLoader(mActivity.get(), DataConstants.IMAGES_DATA_URI, projection, null, null, DataConstants.IMAGES_SORT_ORDER);
                break;

            case SMILEY_STATUS_LOADER:

                projection = new String[]{"category", "large_image", "tool_icon", "is_hair_unique", "position",
                        "was_edited", "color", "orig_color"};

                cursorLoader = new CursorLoader(mActivity.get(), DataConstants.SMILEY_DATA_URI, projection, null, null, "position ASC");
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Image rows go to the hook and their loader is kept; status rows are restored and their
        // loader is then destroyed.
        switch (loader.getId()){

            case IMAGES_LOADER_ID:
                getImagesFromDatabase(data);
                break;

            case SMILEY_STATUS_LOADER:
                restoreSmileyContent(data);
                stopMonitoring(loader.getId());
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
