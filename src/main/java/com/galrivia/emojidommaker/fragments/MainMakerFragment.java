/*
 * Builds a layered smiley from a scrollable grid of SVG parts. Each part placed on the smiley
 * becomes a full-size ImageView in mSmileyLayout and an entry in mSmileyContent, and the grid
 * selection, the category radio group and those two structures are kept in step. onActivityCreated
 * loads the parts list through getImagesFromDatabase, which then starts the loader whose rows come
 * back through attachRestoredImage to rebuild the saved smiley. Grid taps toggle parts through
 * updateSmiley; the photo part first goes through a camera or gallery pick, a permission check and
 * a crop screen. A watermark fills the layout while it holds no parts, and onPause writes the
 * content back when mNeedRewriteContentTable is set.
 */
package com.galrivia.emojidommaker.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.ImageCropperActivity;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.adapters.SingleLineToolsAdapter;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.data.DataWrapper;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.MenuHandler;
import com.galrivia.emojidommaker.helpers.PermissionsHelper;
import com.galrivia.emojidommaker.helpers.RenderPictureDrawableTask;
import com.galrivia.emojidommaker.helpers.SnackbarHelper;
import com.galrivia.emojidommaker.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainMakerFragment extends SmileyContentFragment {
    /**
     * Adapter position of the photo part; when a crop finishes, the item at this position is the
     * one attached.
     */
    public final static int BITMAP_POSITION = 1;

    /**
     * Preference file and key whose stored value tells restoreSmileyContent that its first run has
     * already happened.
     */
    private static final String PREFS_COLOR_CHANGE_NAME = "color_change_prefs_name";
    private static final String PREFS_COLOR_CHANGE_VALUE = "color_change_prefs_value";

    /**
     * Permission request codes, answered in onRequestPermissionsResult; the activity request codes
     * below are answered in onActivityResult instead.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 651;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 652;

    private static final int REQUEST_CODE_GALLERY = 0x1;
    private static final int REQUEST_CODE_TAKE_PICTURE = 0x2;
    private static final int REQUEST_CODE_CROP_IMAGE = 0x3;
    private static final int REQUEST_CODE_SHARE_INTENT = 0x4;

    MenuHandler mMenuHandler;
    SingleLineToolsAdapter mAdapter;
    TwoWayGridView mListView;
    RadioGroup mCategoryRadioGroup;
    /**
     * Dirty flag, set by any change to mSmileyContent and cleared in onPause once the content has
     * been written through DataWrapper.
     */
    boolean mNeedRewriteContentTable;
    /**
     * Grid cells per category, padding cells included. getImagesFromDatabase fills it and
     * scrollToCategory sums it to find where a category starts.
     */
    HashMap<Category, Integer> mItemsPerCategory;
    Category mCurrentCategory;
    boolean mWatermarkShown;
    /**
     * True once a cropped photo is available, so a tap on the photo part attaches it instead of
     * opening the picker dialog.
     */
    boolean mPhotoSelected;
    /**
     * Set to false while the radio group is moved from code, so the scrollToCategory call that
     * follows re-arms it instead of scrolling the grid away from the cell just tapped.
     */
    boolean mNeedScrollToCategory = true;

    /**
     * The one permission-denied message; it is kept so that a new request or a new denial can
     * dismiss it first.
     */
    private Snackbar mPermissionDeniedSnackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main_layout, container, false);
        // init runs before the view is returned, so the grid, adapter and radio group already
        // exist by the time onActivityCreated uses them.
        init(v);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved content is restored through DataWrapper only on a fresh start, not when the
        // fragment is re-created from a saved bundle.
        if (savedInstanceState == null) {
            DataWrapper data = new DataWrapper(getActivity());
            data.restoreSmileyContent(getActivity());
        }

        // The map is recreated here, so each activity creation gets counts filled anew by
        // getImagesFromDatabase.
        mItemsPerCategory = new HashMap<>();
        // Kept when the view is rebuilt (back from the crop screen), with the invitation flag a save set.
        if (mMenuHandler == null) mMenuHandler = new MenuHandler(this);
        // The content starts clean: nothing is written on the next pause until a part is added,
        // removed or cleared.
        mNeedRewriteContentTable = false;

        setHasOptionsMenu(true);

        // marked as in progress until the tools list has been loaded
        mMenuHandler.setImageProcessingOperationInAction(true);
        // Results of this loader arrive in getImagesFromDatabase, which clears the in-progress
        // mark set just above.
        loadData(IMAGES_LOADER_ID);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);

        // The menu state written by onSaveInstanceState is put back into the handler created
        // above.
        if (savedInstanceState != null) {
            mMenuHandler.restoreState(savedInstanceState);
        }

        initToolsList(mListView);
    }

    @Override
    public void resetLayoutMargins() {
        super.resetLayoutMargins();
        // The watermark is added again only when the layout has no layers and the fragment is
        // attached and resumed.
        if (mSmileyLayout.getChildCount() == 0) {
            if (!isDetached() && isResumed()) {
                addWatermark();
            }
        }
    }

    /**
     * The grid starts with an empty adapter; getImagesFromDatabase fills it once the loader
     * delivers rows.
     */
    private void init(View v) {
        mPhotoSelected = false;
        mListView = v.findViewById(R.id.tools_listview);
        mAdapter = new SingleLineToolsAdapter(getActivity(), new ArrayList<Images>());
        initSmileyLayout(v);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
                // Padding cells hold no part, so taps on them are ignored.
                if (!mAdapter.isEmptyImage(position)) {
                    updateSmiley(position);
                }
            }
        });

        mCategoryRadioGroup = v.findViewById(R.id.categories_layout);
        mCategoryRadioGroup.setOnCheckedChangeListener(mCategoryChangedListener);

        // Body is the starting category; scrollToCategory compares each radio change with this
        // value.
        mCurrentCategory = Category.Body;
    }

    /**
     * Each layer fills the layout, is centred with FIT_CENTER and has a transparent background, so
     * stacked layers line up and the lower ones show through.
     */
    protected ImageView createNewImageView() {
        ImageView imageView = new ImageView(mActivity.get());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        return imageView;
    }

    public HashMap<Category, Integer> getItemsPerCategory() {
        return mItemsPerCategory;
    }

    public boolean isWatermarkShown() {
        return mWatermarkShown;
    }

    private void addWatermark() {
        ImageView imageView = createNewImageView();

        // The watermark is decoded square at the shorter side of the layout; for a 1080 by 720
        // layout, side is 720.
        int side;
        if (mSmileyLayout.getWidth() > mSmileyLayout.getHeight()) {
            side = mSmileyLayout.getHeight();
        } else {
            side = mSmileyLayout.getWidth();
        }

        Bitmap watermark = BitmapUtils.decodeSampledBitmapFromResource(getResources(),
                R.drawable.watermark, side, side);
        imageView.setImageBitmap(watermark);
        mSmileyLayout.addView(imageView);

        // The flag decides whether removeWatermark does anything, and the menu actions are
        // refreshed to match it.
        mWatermarkShown = true;
        mMenuHandler.refreshActionsAvailability();
    }

    /**
     * Does nothing unless the watermark is showing; then it removes every view and clears the
     * content, which is why attaching calls it before adding a first layer.
     */
    private void removeWatermark() {
        if (mWatermarkShown) {
            mWatermarkShown = false;

            mSmileyLayout.removeAllViews();
            mSmileyContent.clear();

            mMenuHandler.refreshActionsAvailability();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenuHandler.onCreateOptionsMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mMenuHandler.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The handler's result is ignored; the value comes from the superclass.
        mMenuHandler.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the smiley to the watermark alone. mLastKey restarts at 4, the key the next stacked
     * part receives.
     */
    public void clearSmiley() {
        mLastKey = 4;
        mSmileyLayout.removeAllViews();
        addWatermark();

        // Marked dirty so that the next pause writes the empty smiley.
        if (!mNeedRewriteContentTable) {
            mNeedRewriteContentTable = true;
        }

        // Each part still on the smiley has its grid cell deselected, its edited flag cleared and
        // its index reset before the content is emptied, so later taps attach it again.
        for (int i = 0; i < mSmileyContent.size(); i++) {
            int key = mSmileyContent.keyAt(i);
            Images image = mSmileyContent.get(key);
            int position = mAdapter.getPosition(image);
            if (position != -1) {
                mAdapter.getItem(position).mWasEdited = false;
                deselectView(position);
            }
            image.mPositionIndex = Images.UNPOSITIONED_INDEX;
        }
        mSmileyContent.clear();
    }

    public SparseArrayCompat<Images> getSmileyContent() {
        return mSmileyContent;
    }

    public MenuHandler getMenuHandler() {
        return mMenuHandler;
    }

    /**
     * Toggles the part at a grid position: it is attached when absent from mSmileyContent and
     * detached when present.
     */
    private void updateSmiley(int position) {
        Images image = mAdapter.getItem(position);

        if (image == null) {
            // INFO - image should not be null but just in case, ToastMessage is displayed
            Toast.makeText(getActivity(), R.string.main_try_again, Toast.LENGTH_SHORT).show();
            logger.info("updateSmiley() image == null");
            return;
        }

        // Ordinary parts toggle at once. The photo part toggles only while a cropped photo is
        // available; otherwise the picker dialog opens.
        if (!image.mIsBitmap || mPhotoSelected) {
            int index = mSmileyContent.indexOfValue(image);

            if (!mNeedRewriteContentTable) {
                mNeedRewriteContentTable = true;
            }

            if (index < 0) {
                // The radio group follows the category of the part just tapped; see
                // moveSelectorToCategory for why the grid does not scroll.
                moveSelectorToCategory(image.mCategory);
                attachImageToSmiley(image, position);

                // Attaching any other part clears mPhotoSelected, so a later tap on the photo
                // part, even while it is on the smiley, opens the picker dialog again.
                if (!image.mIsBitmap) {
                    mPhotoSelected = false;
                }

                logger.info("attached " + image.mLargeImage);
            } else {
                // A removed part goes back to its original colour and its edited layer file is
                // deleted.
                setImageOriginalColor(image);
                if (image.mFillColor == null) {
                    logger.info("updateSmiley() " + image.mLargeImage);
                    logger.info("updateSmiley() mFillColor is set to null");
                }
                detachImageFromSmiley(image, position);
                mPhotoSelected = false;

                logger.info("detached " + image.mLargeImage);
            }
        } else {
            showSelectImageDialog();
        }
    }

    /**
     * Callers reach this only after finding the image in mSmileyContent, which keyAt below depends
     * on.
     */
    private void detachImageFromSmiley(Images image, int position) {
        deselectView(position);

        image.mWasEdited = false;

        int index = image.mPositionIndex;
        if (index != Images.UNPOSITIONED_INDEX) {
            // The view is removed only when its recorded index still names an existing child.
            if (mSmileyLayout.getChildAt(index) != null) {
                mSmileyLayout.removeViewAt(index);
            }
        }

        // Removing the last layer brings the watermark back.
        if (mSmileyLayout.getChildCount() == 0) {
            addWatermark();
        }

        int indexOfValue = mSmileyContent.indexOfValue(image);
        int key = mSmileyContent.keyAt(indexOfValue);
        mSmileyContent.delete(key);
        // updateIndexes gets the removed position while mPositionIndex still holds it, so this
        // call has to come before the reset on the next line.
        updateIndexes(image.mPositionIndex, VIEW_REMOVED);
        image.mPositionIndex = Images.UNPOSITIONED_INDEX;
    }

    private void attachImageToSmiley(Images image, int position) {
        // The watermark goes first, because removeWatermark clears every view and all of the
        // content.
        removeWatermark();

        Category category = image.mCategory;
        // Body, Eyes and Mouth hold one part each, keyed by ordinal; Hair has its own rules; every
        // other category can stack several parts.
        switch (category) {
            case Body:
            case Eyes:
            case Mouth:
                addUniqueCategoryImage(image, position);
                break;
            case Hair:
                addHairCategoryImage(image, position);
                break;
            default:
                addMultiAllowedCategoryImage(image, position);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The invitation is shown once and the flag is then cleared, so later resumes skip it.
        if (mMenuHandler.shouldShowRatingInvitation() == true) {
            mMenuHandler.displayRatingInvitationDialog();
            mMenuHandler.displayNagScreenIfNeeded();
            mMenuHandler.setShouldShowRatingInvitation(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The handler is created in onActivityCreated, so state can be saved before it exists.
        if (mMenuHandler != null) {
            mMenuHandler.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is cleared first, and the whole content is then written through
        // DataWrapper.addImagesToSmile.
        if (mNeedRewriteContentTable) {
            mNeedRewriteContentTable = false;
            DataWrapper dataWrapper = new DataWrapper(mActivity.get());
            dataWrapper.addImagesToSmile(mSmileyContent);
        }
    }

    @SuppressLint("InlinedApi")
    private void addUniqueCategoryImage(Images image, int position) {
        ImageView imageView = createNewImageView();

        Category imageCategory = image.mCategory;
        int key = imageCategory.ordinal();
        Images existingImage = mSmileyContent.get(key);

        // Replacement: the new view takes the old child index, so stacking order is kept, and the
        // old part loses its index and edited flag.
        if (existingImage != null && existingImage.mCategory == imageCategory) {
            deselectView(mAdapter.getPosition(existingImage));
            int index = existingImage.mPositionIndex;
            if (index != Images.UNPOSITIONED_INDEX) {
                if (mSmileyLayout.getChildAt(index) != null) {
                    mSmileyLayout.removeViewAt(index);
                }
            }
            updateViewSelection(position);
            mSmileyLayout.addView(imageView, index);
            existingImage.mPositionIndex = Images.UNPOSITIONED_INDEX;
            existingImage.mWasEdited = false;
            image.mPositionIndex = index;
            mSmileyContent.put(key, image);
        } else {
            updateViewSelection(position);
            int index;
            // A new Body part goes in at the child index equal to its key, which can place it
            // below other layers. Any other part goes on top: with two layers present, index is 2.
            if (imageCategory == Category.Body) {
                index = key;    // body parts order is important
            } else {
                index = mSmileyContent.size();
            }

            mSmileyLayout.addView(imageView, index);
            image.mPositionIndex = index;
            // Only Body can be inserted beneath existing layers, so only Body asks updateIndexes
            // to account for the added view.
            if (imageCategory == Category.Body) {
                updateIndexes(index, VIEW_ADDED);
            }

            mSmileyContent.put(key, image);
        }

        // A replaced part goes back to its original colour, and its edited file is deleted.
        if (existingImage != null) {
            setImageOriginalColor(existingImage);
            if (existingImage.mFillColor == null) {
                logger.info("addUniqueCategoryImage() " + existingImage.mLargeImage);
                logger.info("addUniqueCategoryImage() mFillColor is set to null");
            }
        }

        // Locale.ENGLISH keeps the lower-cased folder name the same under every device locale.
        String categoryName = image.mCategory.toString().toLowerCase(Locale.ENGLISH);
        String path = "images large/" + categoryName + "/" + image.mLargeImage;
        SVG svg;

        try {
            svg = SVG.getFromAsset(mActivity.get().getAssets(), path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // render the SVG picture with a software layer
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            svg.registerExternalFileResolver(mFileResolver);

            // The photo part is rendered through RenderPictureDrawableTask; other parts are drawn
            // into a PictureDrawable right here.
            if (image.mIsBitmap) {
                new RenderPictureDrawableTask(imageView, svg).execute();
            } else {
                PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
                imageView.setImageDrawable(pictureDrawable);
            }
        } catch (SVGParseException e) {
            Log.i("MainMakerFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        } catch (IOException e) {
            Log.i("MainMakerFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        }
    }

    /**
     * Adds a hair part while keeping any mouth above it. With body, eyes and mouth at children 0,
     * 1 and 2, the mouth is lifted out, the hair goes in at 2 and the mouth returns at 3.
     */
    private void addHairCategoryImage(Images image, int position) {
        int mouthKey = Category.Mouth.ordinal();
        Images existingImage = mSmileyContent.get(mouthKey);

        if (existingImage == null) {
            // Without a mouth, unique hair is keyed by its category ordinal and replaces any
            // earlier unique hair; other hair stacks.
            if (image.mIsHairUnique) {
                addUniqueCategoryImage(image, position);
            } else {
                addMultiAllowedCategoryImage(image, position);
            }
        } else {
            int oldMouthIndex = existingImage.mPositionIndex;
            View mouthView = mSmileyLayout.getChildAt(oldMouthIndex);
            mSmileyLayout.removeViewAt(oldMouthIndex);

            int indexOfValue = mSmileyContent.indexOfValue(existingImage);
            int keyOfValue = mSmileyContent.keyAt(indexOfValue);
            mSmileyContent.delete(keyOfValue);
            // The mouth's old index is passed to updateIndexes before the hair is added, so the
            // hair's index is computed without the mouth.
            updateIndexes(existingImage.mPositionIndex, VIEW_REMOVED);

            if (image.mIsHairUnique) {
                addUniqueCategoryImage(image, position);
            } else {
                addMultiAllowedCategoryImage(image, position);
            }

            // The mouth view is appended at the top and put back under its own key with the new
            // index.
            int count = mSmileyLayout.getChildCount();
            mSmileyLayout.addView(mouthView, count);
            existingImage.mPositionIndex = count;
            mSmileyContent.put(mouthKey, existingImage);
        }
    }

    @SuppressLint("InlinedApi")
    private void addMultiAllowedCategoryImage(Images image, int position) {
        updateViewSelection(position);
        ImageView imageView = createNewImageView();

        // The new layer's index equals the number of parts already present: with three parts it
        // goes in at child 3.
        int count = mSmileyContent.size();
        mSmileyLayout.addView(imageView, count);
        image.mPositionIndex = count;
        setImageOriginalColor(image);
        if (image.mFillColor == null) {
            logger.info("addMultiAllowedCategoryImage() " + image.mLargeImage);
            logger.info("addMultiAllowedCategoryImage() mFillColor is set to null");
        }

        // Each stacked part takes the current mLastKey, which then moves on, so stacked parts
        // never share a key with one another.
        mSmileyContent.put(mLastKey, image);
        ++mLastKey;

        String categoryName = image.mCategory.toString().toLowerCase(Locale.ENGLISH);
        String path = "images large/" + categoryName + "/" + image.mLargeImage;

        try {
            // Rendering here is synchronous, even for a part marked mIsBitmap.
            SVG svg = SVG.getFromAsset(getActivity().getAssets(), path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // render the SVG picture with a software layer
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            svg.registerExternalFileResolver(mFileResolver);
            PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
            imageView.setImageDrawable(pictureDrawable);
        } catch (IOException e) {
            Log.i("MainMakerFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        } catch (SVGParseException e) {
            Log.i("MainMakerFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        }
    }

    private void updateViewSelection(int position) {
        // Grid children are only the visible cells: with position 12 and the first visible cell at
        // 10, child 2 is used. Off-screen cells give null.
        View child = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (child != null) {
            child.findViewById(R.id.tool_imageview).setSelected(true);
        }
        // The adapter records the selection even for a cell that is not on screen, so the
        // selection still appears once the cell scrolls into view.
        mAdapter.selectItemAtPosition(position);
    }

    private void deselectView(int position) {
        View child = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (child != null) {
            child.findViewById(R.id.tool_imageview).setSelected(false);
        }
        mAdapter.deselectItemAtPosition(position);
    }

    private void scrollToCategory(Category category) {
        // Scrolls only for a real category change while scrolling is armed; a change made from
        // code is consumed by the branch below instead.
        if (mNeedScrollToCategory && category != mCurrentCategory) {
            int position = 0;

            // A category starts after the counts of the categories before it. With Body 10 and
            // Eyes 8, Mouth starts at 18. Body falls to default and stays at 0, and every earlier
            // category needs an entry in the map.
            if (mItemsPerCategory != null && !mItemsPerCategory.isEmpty()) {
                switch (category) {
                    case Eyes:
                        position = mItemsPerCategory.get(Category.Body);
                        break;
                    case Mouth:
                        position = mItemsPerCategory.get(Category.Body) + mItemsPerCategory.get(Category.Eyes);
                        break;
                    case Hair:
                        position = mItemsPerCategory.get(Category.Body) + mItemsPerCategory.get(Category.Eyes)
                                + mItemsPerCategory.get(Category.Mouth);
                        break;
                    case Other:
                        position = mItemsPerCategory.get(Category.Body) + mItemsPerCategory.get(Category.Eyes)
                                + mItemsPerCategory.get(Category.Mouth) + mItemsPerCategory.get(Category.Hair);
                        break;
                    case Accessories:
                        position = mItemsPerCategory.get(Category.Body) + mItemsPerCategory.get(Category.Eyes)
                                + mItemsPerCategory.get(Category.Mouth) + mItemsPerCategory.get(Category.Hair)
                                + mItemsPerCategory.get(Category.Other);
                        break;
                    default:
                        break;
                }
            }

            // A start position past the end of the grid is skipped.
            if (position < mAdapter.getCount()) {
                mListView.setSelection(position);
            }
        } else if (!mNeedScrollToCategory && mCurrentCategory != category) {
            mNeedScrollToCategory = true;
        }
        // The current category is updated in every branch.
        mCurrentCategory = category;
    }

    RadioGroup.OnCheckedChangeListener mCategoryChangedListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Radio ids map to categories; any other id is ignored.
                    switch (checkedId) {
                        case R.id.category_body_radiobutton:
                            scrollToCategory(Category.Body);
                            break;
                        case R.id.category_eyes_radiobutton:
                            scrollToCategory(Category.Eyes);
                            break;
                        case R.id.category_mouth_radiobutton:
                            scrollToCategory(Category.Mouth);
                            break;
                        case R.id.category_hair_radiobutton:
                            scrollToCategory(Category.Hair);
                            break;
                        case R.id.category_other_radiobutton:
                            scrollToCategory(Category.Other);
                            break;
                        case R.id.category_accessories_radiobutton:
                            scrollToCategory(Category.Accessories);
                            break;
                        default:
                            break;
                    }
                }
            };

    private void moveSelectorToCategory(Category category) {
        // For the same category nothing is checked and the flag stays as it is.
        if (category != mCurrentCategory) {
            // Disarmed before check(), because check() fires mCategoryChangedListener, which calls
            // scrollToCategory.
            mNeedScrollToCategory = false;
            switch (category) {
                case Body:
                    mCategoryRadioGroup.check(R.id.category_body_radiobutton);
                    break;
                case Eyes:
                    mCategoryRadioGroup.check(R.id.category_eyes_radiobutton);
                    break;
                case Mouth:
                    mCategoryRadioGroup.check(R.id.category_mouth_radiobutton);
                    break;
                case Hair:
                    mCategoryRadioGroup.check(R.id.category_hair_radiobutton);
                    break;
                case Other:
                    mCategoryRadioGroup.check(R.id.category_other_radiobutton);
                    break;
                case Accessories:
                    mCategoryRadioGroup.check(R.id.category_accessories_radiobutton);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void getImagesFromDatabase(final Cursor cursor) {
        // Rows delivered while the fragment is hidden or being removed are dropped.
        if (isHidden() || isRemoving()) {
            return;
        }

        super.getImagesFromDatabase(cursor);

        // The grid is filled inside a runnable posted to mDataHandler, after the superclass has
        // handled the cursor.
        mDataHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cursor != null && !cursor.isClosed()) {
                    // Rows are expected in runs of one category. The columns are the category
                    // name, image name, large image, hair-unique flag and fill colour.
                    Category category = Category.Body;
                    int categoryMembersCounter = 0;
                    int earringsCounter = 0;
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        do {
                            // valueOf throws for any name that is not an exact Category constant.
                            Category currentCategory = Category.valueOf(cursor.getString(0));
                            if (currentCategory == category) {
                                ++categoryMembersCounter;
                            } else {
                                // pad a category with an odd item count with an empty cell
                                if (categoryMembersCounter % 2 == 1 && ((EMakerApplication)mActivity
                                        .get().getApplication()).getNoAds()) {
                                    mAdapter.addEmptyImage();
                                    ++categoryMembersCounter;
                                    if (category == Category.Hair) {
                                        ++earringsCounter;
                                    }
                                }
                                // At the end of each run its count is recorded and a separator is
                                // added to the grid.
                                mItemsPerCategory.put(category, categoryMembersCounter);
                                mAdapter.addSeparator();
                                if (category == Category.Hair) {
                                    // For Hair, earringsCounter is also stored under Moustache.
                                    mItemsPerCategory.put(Category.Moustache, earringsCounter);
                                }
                                category = currentCategory;
                                categoryMembersCounter = 1;
                                earringsCounter = 0;
                            }
                            String imageName = cursor.getString(1);
                            String largeImage = cursor.getString(2);
                            Images image = new Images(currentCategory, imageName, largeImage);

                            // Any value other than 1 in column 3 marks the hair as non-unique, and
                            // it is counted in earringsCounter.
                            if (currentCategory == Category.Hair && cursor.getInt(3) != 1) {
                                image.mIsHairUnique = false;
                                ++earringsCounter;
                            }

                            // A null colour means the part cannot be recoloured; otherwise the
                            // fill and original colour start out equal.
                            if (cursor.isNull(4)) {
                                image.mHasColor = false;
                            } else {
                                image.mHasColor = true;
                                image.mFillColor = cursor.getString(4);
                                image.mOriginalColor = cursor.getString(4);
                                if (image.mFillColor == null) {
                                    logger.info("getImagesFromDatabase() " + image.mLargeImage);
                                    logger.info("getImagesFromDatabase() mFillColor is set to null");
                                }
                            }

                            if (currentCategory == Category.Accessories) {
                                if (imageName.contains("earrings")) {
                                    ++earringsCounter;
                                }
                            }

                            // A name containing "bitmap" marks the photo part, which updateSmiley
                            // and the renderers handle differently.
                            if (imageName.contains("bitmap")) {
                                image.mIsBitmap = true;
                            }

                            mAdapter.add(image);
                        } while (cursor.moveToNext());

                        // The last run is recorded only when it is Accessories, and it is never
                        // padded.
                        if (category == Category.Accessories) {
                            mItemsPerCategory.put(Category.Accessories, categoryMembersCounter);
                            mItemsPerCategory.put(Category.Earrings, earringsCounter);
                        }
                    }
                }
                // The in-progress mark is cleared whether or not any rows arrived.
                mMenuHandler.setImageProcessingOperationInAction(false);
                mAdapter.notifyDataSetChanged();
                scrollToCategory(mCurrentCategory);
                // The saved-smiley loader starts only after the tool list exists, because
                // attachRestoredImage gives up on an empty adapter.
                loadData(SMILEY_STATUS_LOADER);
            }
        });
    }

    @Override
    protected void attachRestoredImage(final Images image) {
        if (isHidden() || isRemoving()) {
            return;
        }

        super.attachRestoredImage(image);

        mDataHandler.post(new Runnable() {
            @Override
            @SuppressLint("InlinedApi")
            public void run() {
                if (mAdapter == null || mAdapter.getCount() <= 0) {
                    return;
                }

                // The first restored part clears the watermark; later parts find the flag unset
                // and nothing more is cleared.
                removeWatermark();

                if (image.mIsBitmap) {
                    mPhotoSelected = true;
                }

                ImageView imageView = createNewImageView();

                int index = image.mPositionIndex; // clamp to the number of layers already added
                // A saved index past the current layers is clamped. Index 5 with 3 children
                // becomes 3, and that value is written back.
                if (index > mSmileyLayout.getChildCount()) {
                    index = mSmileyLayout.getChildCount();
                    image.mPositionIndex = index;
                }
                mSmileyLayout.addView(imageView, index);

                SVG svg = null;

                try {
                    // An edited part loads from the edited-layers directory when its file exists
                    // there, and otherwise from the assets, as unedited parts do.
                    if (image.mWasEdited) {
                        BitmapUtils.checkEditsDirectoryExistence(mActivity.get());
                        BitmapUtils.checkPhotosDirectoryExistence(mActivity.get());
                        File editedFile = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, image.mLargeImage);
                        if (editedFile.exists()) {
                            String editedImagePath = BitmapUtils.PATH_TO_EDITED_LAYERS +
                                    "/" + image.mLargeImage;
                            InputStream inputStream = new BufferedInputStream(new FileInputStream(editedImagePath));
                            svg = SVG.getFromInputStream(inputStream);
                        } else {
                            String categoryName = image.mCategory.toString().toLowerCase(Locale.ENGLISH);
                            String path = "images large/" + categoryName + "/" + image.mLargeImage;
                            svg = SVG.getFromAsset(mActivity.get().getAssets(), path);
                        }
                    } else {
                        String categoryName = image.mCategory.toString().toLowerCase(Locale.ENGLISH);
                        String path = "images large/" + categoryName + "/" + image.mLargeImage;

                        svg = SVG.getFromAsset(mActivity.get().getAssets(), path);
                    }
                    svg.registerExternalFileResolver(mFileResolver);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // render the SVG picture with a software layer
                        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    if (svg != null) {
                        if (image.mIsBitmap) {
                            new RenderPictureDrawableTask(imageView, svg).execute();
                        } else {
                            PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
                            imageView.setImageDrawable(pictureDrawable);
                        }
                    }
                } catch (IOException e) {
                    Log.i("MainMakerFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
                } catch (SVGParseException e) {
                    Log.i("MainMakerFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
                }
                int adapterPosition = mAdapter.getPosition(image);

                // images missing from the adapter are kept only as non-unique Other layers
                if (adapterPosition == -1) {
                    Category category = image.mCategory;
                    if (category == Category.Other && image.mIsHairUnique == false) {
                        image.mIsTextTool = true;
                        mSmileyContent.put(mLastKey, image);
                        ++mLastKey;
                    }
                } else {
                    Images adapterImage = mAdapter.getItem(adapterPosition);
                    // Only a colourable part with a saved colour passes that colour to the grid
                    // instance.
                    if (adapterImage.equals(image) && image.mFillColor != null && image.mHasColor) {
                        adapterImage.mFillColor = image.mFillColor;
                    } else if (adapterImage.equals(image) && image.mFillColor == null) {
                        logger.info("attachRestoredImage() " + image.mLargeImage);
                        logger.info("attachRestoredImage() mFillColor is set to null");
                    }
                    // The content stores the grid's instance, so its index and edited flag are
                    // copied over; a later tap on that cell then finds it in mSmileyContent.
                    adapterImage.mPositionIndex = image.mPositionIndex;
                    adapterImage.mWasEdited = image.mWasEdited;

                    Category category = image.mCategory;
                    switch (category) {
                        case Body:
                        case Eyes:
                        case Mouth:
                            mSmileyContent.put(category.ordinal(), adapterImage);
                            break;
                        case Hair:
                            if (image.mIsHairUnique) {
                                mSmileyContent.put(category.ordinal(), adapterImage);
                                break;
                            }
                            // a hair that is not unique is kept as the stacked layers are
                        default:
                            mSmileyContent.put(mLastKey, adapterImage);
                            ++mLastKey;
                            break;
                    }

                    // The restored cell is selected and scrolled into view. The radio move that
                    // follows does not scroll again, since moveSelectorToCategory disarms
                    // scrolling.
                    updateViewSelection(adapterPosition);
                    if (mListView != null) {
                        mListView.setSelection(adapterPosition);
                    }
                    moveSelectorToCategory(category);
                }
            }
        });
    }

    public void addLayerToSmiley(int position) {
        // A padding cell stands for the part just before it in the grid.
        if (mAdapter != null && mAdapter.getCount() > position) {
            if (!mAdapter.isEmptyImage(position)) {
                updateRandomSmiley(position);
            } else {
                updateRandomSmiley(position - 1);
            }
        }
    }

    /**
     * Toggles a part without moving the radio group and without the photo checks that updateSmiley
     * makes.
     */
    private void updateRandomSmiley(int position) {
        Images image = mAdapter.getItem(position);

        if (!mNeedRewriteContentTable) {
            mNeedRewriteContentTable = true;
        }

        int index = mSmileyContent.indexOfValue(image);

        if (index < 0) {
            attachImageToSmiley(image, position);
        } else {
            detachImageFromSmiley(image, position);
        }
    }

    public void setImageOriginalColor(Images image) {
        // Resets the colour and deletes any edited file; File.delete returns false when no such
        // file exists.
        image.mFillColor = image.mOriginalColor;

        File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, image.mLargeImage);
        file.delete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a failed or cancelled result the share request still shows interstitial ads, and this
        // path returns without calling the superclass.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SHARE_INTENT) {
                mMenuHandler.showFullScreenInterstitialAds();
            }

            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_GALLERY:
                BitmapUtils.checkPhotosDirectoryExistence(mActivity.get());
                try {
                    // The picked content is copied into the photo file and then cropped; any
                    // failure shows the try-again message.
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(data.getData());
                    FileOutputStream fileOutputStream = new FileOutputStream(BitmapUtils.PATH_TO_PHOTOS + "/"
                            + BitmapUtils.BITMAP_FILE);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();

                    performCrop();
                } catch (Exception e) {
                    Log.i("MainMakerFragment", "Exception" + e.getMessage());
                    Toast.makeText(getActivity(), R.string.main_try_again, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CODE_TAKE_PICTURE:
                // The camera app has already written the photo to the file passed in EXTRA_OUTPUT.
                BitmapUtils.checkPhotosDirectoryExistence(mActivity.get());
                performCrop();
                break;
            // A finished crop marks a photo as available. updateSmiley on the bitmap entry then
            // attaches it instead of reopening the dialog; a photo body already on the smiley is
            // replaced in place by the new crop.
            case REQUEST_CODE_CROP_IMAGE:
                mPhotoSelected = true;
                if (mSmileyContent.indexOfValue(mAdapter.getItem(BITMAP_POSITION)) < 0) {
                    updateSmiley(BITMAP_POSITION);
                } else {
                    attachImageToSmiley(mAdapter.getItem(BITMAP_POSITION), BITMAP_POSITION);
                }
                break;
            case REQUEST_CODE_SHARE_INTENT:
                mMenuHandler.showFullScreenInterstitialAds();
                break;
            default:
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offers camera or gallery. The choice is found by comparing the tapped label with the
     * resource strings.
     */
    private void showSelectImageDialog() {

        final CharSequence[] options = {getResources().getString(R.string.select_image_dialog_option_take),
                getResources().getString(R.string.select_image_dialog_option_choose)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(getResources().getString(R.string.select_image_dialog_title));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.select_image_dialog_option_take))) {
                    BitmapUtils.checkPhotosDirectoryExistence(mActivity.get());
                    // Without permission, a request is made, and onRequestPermissionsResult
                    // continues the same action once it is granted.
                    if (PermissionsHelper.hasCameraPermission(getActivity())) {
                        takePicture();
                    } else {
                        dismissPermissionDeniedSnackbar();
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                    }
                } else if (options[item].equals(getResources().getString(R.string.select_image_dialog_option_choose))) {
                    if (PermissionsHelper.hasReadExternalStoragePermission(getActivity())) {
                        choosePicture();
                    } else {
                        dismissPermissionDeniedSnackbar();
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                }
            }
        });
        builder.show();
    }

    private void choosePicture() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CODE_GALLERY);
    }

    private void takePicture() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes to the same path that performCrop later reads.
            File file = new File(BitmapUtils.PATH_TO_PHOTOS, BitmapUtils.BITMAP_FILE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getUri(file, getActivity()));
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            // Without a camera app the error is only logged.
            Log.i("MainMakerFragment", "ActivityNotFoundException" + e.getMessage());
        }
    }

    /**
     * Copies until read returns -1, up to 1024 bytes per read: a 2500-byte stream can go through
     * as 1024, 1024 and 452. Neither stream is closed here; the caller closes them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
    }

    private void performCrop() {
        Intent intent = new Intent(getActivity(), ImageCropperActivity.class);
        // The crop screen reads the photo file written by the camera or gallery path.
        intent.putExtra("image-path", BitmapUtils.PATH_TO_PHOTOS + "/" + BitmapUtils.BITMAP_FILE);

        intent.putExtra("crop", "true");

        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG);
        intent.putExtra("scale", false);

        intent.putExtra("scaleUpIfNeeded", false);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    @Override
    protected void restoreSmileyContent(Cursor cursor) {
        String prefsValue = getMainActivity().getSharedPreferences(PREFS_COLOR_CHANGE_NAME, Context.MODE_PRIVATE)
                .getString(PREFS_COLOR_CHANGE_VALUE, null);
        // On the first run a marker is stored with commit and the saved content is not restored;
        // later runs hand the cursor to the superclass.
        if (prefsValue == null) {
            getActivity().getSharedPreferences(PREFS_COLOR_CHANGE_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFS_COLOR_CHANGE_VALUE, PREFS_COLOR_CHANGE_VALUE).commit();
        } else {
            super.restoreSmileyContent(cursor);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant continues the interrupted action; a denial replaces any earlier message with one
        // whose OK asks for the permission again.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                if (PermissionsHelper.isGranted(grantResults)) {
                    takePicture();
                } else {
                    dismissPermissionDeniedSnackbar();
                    showCameraPermissionDeniedSnackbar(permissions, requestCode);
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (PermissionsHelper.isGranted(grantResults)) {
                    choosePicture();
                } else {
                    dismissPermissionDeniedSnackbar();
                    showStoragePermissionDeniedSnackbar(permissions, requestCode);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void dismissPermissionDeniedSnackbar() {
        // Only a message that is shown or queued is dismissed.
        if (mPermissionDeniedSnackbar != null && mPermissionDeniedSnackbar.isShownOrQueued()) {
            mPermissionDeniedSnackbar.dismiss();
        }
    }

    private void showCameraPermissionDeniedSnackbar(final String[] permissions, final int requestCode) {
        mPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.camera_permission_denied,
                SnackbarHelper.MED_SNACK);
        mPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each request asks for a single permission, so permissions[0] is the one asked
                // for again.
                PermissionsHelper.askPermissionOnceMore(MainMakerFragment.this, permissions[0], requestCode);
            }
        });
        mPermissionDeniedSnackbar.show();
    }

    private void showStoragePermissionDeniedSnackbar(final String[] permissions, final int requestCode) {
        mPermissionDeniedSnackbar = SnackbarHelper.makeSnackbar(getView(), R.string.storage_permission_denied,
                SnackbarHelper.MED_SNACK);
        mPermissionDeniedSnackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionsHelper.askPermissionOnceMore(MainMakerFragment.this, permissions[0], requestCode);
            }
        });
        mPermissionDeniedSnackbar.show();
    }
}
