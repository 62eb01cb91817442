/*
 * Lets the user rearrange a smiley's layers. Each stored image becomes an EditableImageView child
 * of the smiley FrameLayout and an entry in a horizontal tool strip, and Images.mPositionIndex
 * ties the entry to its child index. Tapping a tool selects that layer; touches on the layout then
 * move it with one finger or rotate and scale it with two, with the fingers tracked by pointer id
 * in mPointersMap. Text layers are added, replaced and deleted through the menu handler,
 * recolouring re-renders a layer's SVG, and undo reverts only the single last action. Saving turns
 * each edited view's transform into an SVG transform string, writes it, stores the content and
 * goes back.
 */
package com.galrivia.emojidommaker.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.galrivia.emojidommaker.EMakerMainActivity;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.adapters.SingleLineToolsAdapter;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.commons.LastAction;
import com.galrivia.emojidommaker.commons.TouchPoint;
import com.galrivia.emojidommaker.controls.EditableImageView;
import com.galrivia.emojidommaker.data.DataWrapper;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.EditModeMenuHandler;
import com.galrivia.emojidommaker.helpers.RenderPictureDrawableTask;
import com.galrivia.emojidommaker.helpers.SVGHelper;
import com.galrivia.emojidommaker.helpers.SaveSmileyTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

public class EditModeFragment extends SmileyContentFragment implements View.OnTouchListener {

    /**
     * Keywords of the SVG transform list that SaveEditsTask builds for each edited layer.
     */
    private static final String ROTATE = "rotate";
    private static final String TRANSLATE = "translate";
    private static final String SCALE = "scale";
    /**
     * Returned by getFillColor when no image layer is selected.
     */
    private static final int DEFAULT_COLOR = Color.WHITE;

    /**
     * Preference key for how many times the guide overlay has been counted. Once the stored count
     * passes the limit below, onResume hides the overlay.
     */
    private static final String GUIDE_APPEARANCE_COUNT = "guide_appearance_count";
    private static final int MAX_GUIDE_APPEARANCE_COUNT = 3;

    private final Logger logger = LoggerFactory.getLogger(EditModeFragment.class);

    /**
     * Horizontal tool strip. Its child views are indexed relative to the first visible position,
     * not by adapter position.
     */
    TwoWayGridView mListView;
    SingleLineToolsAdapter mAdapter;
    /**
     * Keyed by pointer id, which stays the same for a finger's whole contact, unlike the pointer
     * index. Entries stay after the finger lifts, with mIsValid cleared, so later moves for that
     * id are ignored until a new down.
     */
    Hashtable<Integer, TouchPoint> mPointersMap;
    /**
     * Adapter position of the selected tool, or -1 for none. restoreViewAtPosition also uses it as
     * the child index to reinsert the selected view at.
     */
    int mCurrentSelectedTool = -1;
    /**
     * Null when nothing is selected or when the selected tool is a text layer. The touch handlers
     * do nothing while it is null.
     */
    EditableImageView mCurrentEditableView;
    /**
     * Child index of the text layer last added or opened for editing, or -1.
     * updateEditedTextLayer, deleteTextLayer and refreshTextLayerVisibility all act on this index.
     */
    int mLastTextToolIndex;
    /**
     * One-step undo record. Null means undo has nothing to do.
     */
    LastAction mLastAction;

    int mGuideAppearanceCount = 0;
    boolean mIsGuideOverlayVisible = true; // by default
    EditModeMenuHandler mMenuHandler;
    SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_mode, container, false);

        mListView = rootView.findViewById(R.id.tools_listview);
        initSmileyLayout(rootView);

        // Gestures are taken from the whole smiley layout and applied to the selected layer, not
        // to the view under the finger.
        mSmileyLayout.setOnTouchListener(this);
        // Starts empty. attachRestoredImage and addNewTextLayer add one entry per layer, in the
        // same order the children are added.
        mAdapter = new SingleLineToolsAdapter(getActivity(), new ArrayList<Images>());

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnToolClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Orientation stays fixed while editing and is released again in onPause.
        mActivity.get().freezeScreenOrientation();

        // Must exist before initActionBar and before any text layer count update made while images
        // are restored.
        mMenuHandler = new EditModeMenuHandler(this);

        mSharedPreferences = mActivity.get().getPreferences(Context.MODE_PRIVATE);
        // Read at once, since onResume needs the stored count.
        mGuideAppearanceCount = mSharedPreferences.getInt(GUIDE_APPEARANCE_COUNT, 1);

        // Created before any touch can arrive; the touch handlers read it without a null check.
        mPointersMap = new Hashtable<Integer, TouchPoint>();
        loadData(SMILEY_STATUS_LOADER);
        initToolsList(mListView);
        mLastTextToolIndex = -1;

        mMenuHandler.initActionBar();
    }

    /**
     * The task saves every edited layer and then presses back on the activity.
     */
    public void startSaveTask() {
        new SaveEditsTask(mActivity.get()).execute();
    }

    public boolean isGuideOverlayVisible() {
        return mIsGuideOverlayVisible;
    }

    /**
     * Makes visible again the text layer hidden while it was being edited, then refreshes the
     * menu.
     */
    public void refreshActionBar() {
        refreshTextLayerVisibility();
        mMenuHandler.refreshActionBar();
    }

    public int getTextLayersCount() {
        return mMenuHandler.getTextLayersCount();
    }
    public FrameLayout getFrameLayout() {
        return mSmileyLayout;
    }

    @Override
    public void onResume() {
        // The count only grows in onPause, starting from a default of 1. A stored 4 is the first
        // value above the limit, so after the fourth pause the overlay no longer appears.
        if (mGuideAppearanceCount > MAX_GUIDE_APPEARANCE_COUNT) {
            getView().findViewById(R.id.guide_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.arrow_imageview).setVisibility(View.GONE);
            mIsGuideOverlayVisible = false;
        }
        super.onResume();
    }

    /**
     * Acts only the first time; after that the flag is false. The guide popup is shown in the
     * overlay's place.
     */
    private void hideGuideOverlay() {
        if (mIsGuideOverlayVisible) {
            getView().findViewById(R.id.guide_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.arrow_imageview).setVisibility(View.GONE);
            mIsGuideOverlayVisible = false;
            mMenuHandler.showGuidePopup();
        }
    }

    /**
     * Tapping a different tool selects its layer. Tapping the selected tool again clears the
     * selection.
     */
    TwoWayAdapterView.OnItemClickListener mOnToolClickListener = new TwoWayAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(TwoWayAdapterView<?> parent, View view, final int position, long id) {
            hideGuideOverlay();

            // Both calls need the old mCurrentSelectedTool: one clears the old strip highlight,
            // the other puts the old view back at its child index. They must run before the field
            // is changed below.
            deselectView();
            restoreViewAtPosition();
            // Any pending undo belonged to the previous layer, so it is dropped.
            mLastAction = null;
            mMenuHandler.disableUndo();

            if (mCurrentSelectedTool != position) {
                boolean isText = false;

                // Finds the content entry whose layer index equals the tapped position; the tool
                // position and the child index are the same number.
                for (int i = 0; i < mSmileyContent.size(); i++) {
                    Images image = mSmileyContent.valueAt(i);
                    if (image.mPositionIndex == position) {

                        // Merely selecting a layer marks it edited, so SaveEditsTask writes it
                        // even if it was not moved.
                        image.mWasEdited = true;
                        mSmileyContent.put(mSmileyContent.keyAt(i), image);

                        // Text layers are edited through the menu handler, not by touch. Their
                        // child is hidden until refreshTextLayerVisibility shows it again.
                        if (image.mIsTextTool) {
                            mLastTextToolIndex = position;
                            mSmileyLayout.getChildAt(position).setVisibility(View.INVISIBLE);
                            mMenuHandler.editTextLayer(image);
                            isText = true;
                        }
                        logger.info("selected " + image.mLargeImage);
                        break;
                    }
                }

                mCurrentSelectedTool = position;
                mCurrentEditableView = null;

                // A non-text layer is raised to the top of the drawing order and tinted gray to
                // show the selection. The colour action is offered only if its image has a fill
                // colour.
                if (!isText) {
                    updateViewSelection();

                    mCurrentEditableView = (EditableImageView) mSmileyLayout.getChildAt(position);
                    if (mCurrentEditableView != null) {
                        mCurrentEditableView.bringToFront();
                        mCurrentEditableView.setBackgroundColor(getResources().getColor(R.color.em_gray_overlay));
                        mSmileyLayout.invalidate();

                        if (mCurrentEditableView.getImage().mHasColor) {
                            mMenuHandler.enableColor();
                        } else {
                            mMenuHandler.disableColor();
                        }
                    }
                }
            } else {
                // Same tool tapped twice: the view was already put back and unhighlighted above,
                // so only the selection state is cleared.
                mCurrentEditableView = null;
                mCurrentSelectedTool = -1;
            }
        }
    };

    private void updateViewSelection() {
        // Converts the adapter position into a visible child index. For example, position 7 with
        // first visible 5 gives child 2. When the item is scrolled off screen, getChildAt returns
        // null and only the adapter records the selection.
        View overallView = mListView.getChildAt(mCurrentSelectedTool - mListView.getFirstVisiblePosition());

        if (overallView != null) {
            overallView.findViewById(R.id.tool_imageview).setSelected(true);
        }

        mAdapter.selectItemAtPosition(mCurrentSelectedTool);
    }

    private void deselectView() {
        // With mCurrentSelectedTool at -1 the computed index is negative, so getChildAt returns
        // null and no view is touched.
        View overallView = mListView.getChildAt(mCurrentSelectedTool - mListView.getFirstVisiblePosition());

        if (overallView != null) {
            overallView.findViewById(R.id.tool_imageview).setSelected(false);
        }

        mAdapter.deselectItemAtPosition(mCurrentSelectedTool);
    }

    public void restoreViewAtPosition() {
        // replace items at positions so they stay in order
        if (mCurrentEditableView != null) {
            // bringToFront moved the view to the last child slot. Removing it and inserting it at
            // mCurrentSelectedTool brings its child index back in line with its mPositionIndex.
            mSmileyLayout.removeView(mCurrentEditableView);
            mCurrentEditableView.setBackgroundColor(Color.TRANSPARENT);

            mSmileyLayout.addView(mCurrentEditableView, mCurrentSelectedTool);
        }
    }

    private void refreshTextLayerVisibility() {
        // The range check covers a text layer deleted since the index was recorded.
        if (mLastTextToolIndex != -1 && mLastTextToolIndex < mSmileyLayout.getChildCount())
            mSmileyLayout.getChildAt(mLastTextToolIndex).setVisibility(View.VISIBLE);
    }

    @SuppressLint("InlinedApi")
    public void addNewTextLayer(String largeImage, String toolIcon) {
        // The new child is appended, so its index is the current child count. For example, 5
        // existing children give index 5, which mPositionIndex later reads back as count - 1.
        mLastTextToolIndex = mSmileyLayout.getChildCount();
        mLastAction = LastAction.AddText;
        mMenuHandler.enableUndo();
        mMenuHandler.updateTextLayersCount(1);

        EditableImageView view = createNewImageView();
        mSmileyLayout.addView(view);

        try {
            // loading the saved copy if the layer was edited
            BitmapUtils.checkEditsDirectoryExistence(getActivity());
            SVG svg = null;
            File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, largeImage);

            if (file.exists()) {
                String pathToLargeFile = BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + largeImage;
                InputStream stream = new BufferedInputStream(new FileInputStream(pathToLargeFile));
                svg = SVG.getFromInputStream(stream);
                svg.registerExternalFileResolver(mFileResolver);
            }

            // A PictureDrawable is drawn with a software layer, because hardware-accelerated
            // canvases could not draw Pictures on earlier platform versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            view.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
            view.setIsOriginalImage(true);
        } catch (IOException e) {
            Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        } catch (SVGParseException e) {
            Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        }

        // Category Other with mIsHairUnique false is the same test attachRestoredImage uses to
        // mark a restored layer as a text tool. The entry gets the next free mLastKey, which is
        // then advanced.
        Images image = new Images(Category.Other, largeImage, toolIcon);
        image.mIsTextTool = true;
        image.mWasEdited = true;
        image.mIsHairUnique = false;
        image.mPositionIndex = mSmileyLayout.getChildCount() - 1;

        mAdapter.add(image);
        mAdapter.notifyDataSetChanged();
        mSmileyContent.put(mLastKey, image);
        mLastKey++;
    }

    @SuppressLint("InlinedApi")
    public void updateEditedTextLayer(String largeImage) {
        try {
            EditableImageView view = (EditableImageView) mSmileyLayout.getChildAt(mLastTextToolIndex);

            // loading the saved copy if the layer was eddited
            BitmapUtils.checkEditsDirectoryExistence(getActivity());
            SVG svg = null;
            File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, largeImage);

            if (file.exists()) {
                String pathToLargeFile = BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + largeImage;
                InputStream stream = new BufferedInputStream(new FileInputStream(pathToLargeFile));
                svg = SVG.getFromInputStream(stream);
                svg.registerExternalFileResolver(mFileResolver);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            view.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
            view.setIsOriginalImage(true);
        } catch (IOException e) {
            Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        } catch (SVGParseException e) {
            Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
        }
        mCurrentSelectedTool = -1;
    }

    public void deleteTextLayer() {
        // Removes the child at mLastTextToolIndex, so every later child moves down by one index.
        // The loops below repeat that shift in the content entries.
        mSmileyLayout.removeViewAt(mLastTextToolIndex);
        mMenuHandler.updateTextLayersCount(-1);


        // Drops the single entry at the removed index from both the content and the tool strip.
        for (int i = 0; i < mSmileyContent.size(); i++) {
            Images image = mSmileyContent.valueAt(i);

            if (image.mPositionIndex == mLastTextToolIndex) {
                int key = mSmileyContent.keyAt(mSmileyContent.indexOfValue(image));

                mSmileyContent.delete(key);
                mAdapter.delete(image);
                break;
            }
        }

        // Shifts every later layer down by one. For example, deleting index 3 moves 4 to 3, and a
        // text icon "text_layer_2.png" loses all non-digits to give "2" and becomes
        // "text_layer_1.png".
        for (int i = 0; i < mSmileyContent.size(); i++) {
            Images image = mSmileyContent.valueAt(i);
            if (image.mPositionIndex >= mLastTextToolIndex) {
                int key = mSmileyContent.keyAt(mSmileyContent.indexOfValue(image));

                image.mPositionIndex -= 1;
                if (image.mIsTextTool) {

                image.mToolIcon = String.format("%s_%d.png", "text_layer", Integer.parseInt(image.mToolIcon.replaceAll("\\D+", "")) - 1);
                }
                mSmileyContent.put(key, image);
            }
        }

        mCurrentSelectedTool = -1;
        mLastTextToolIndex = -1;
    }

    public void undoLastAction() {
        // AddText removes the added layer. ChangeColor re-applies the colour stored in the layer's
        // Images record and passes false, so the undo itself cannot be undone. Anything else
        // reverts the view to the state saved when the first finger touched it.
        if (mLastAction != null) {
            if (mLastAction == LastAction.AddText) {
                deleteTextLayer();
            } else if (mLastAction == LastAction.ChangeColor) {
                setFillColor(Color.parseColor(mCurrentEditableView.getImage().mFillColor), false);
            } else {
                mCurrentEditableView.revertEdits();
            }
        }
        mLastAction = null;
    }

    protected EditableImageView createNewImageView() {
        // Every layer fills the whole frame, centred and scaled with FIT_CENTER, so all layers
        // share the same coordinate space. The transparent background is what selection replaces
        // with gray.
        EditableImageView view = new EditableImageView(getActivity());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        view.setLayoutParams(lp);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }

    @Override
    public void onPause() {
        // The count stops growing once it passes the limit, so the stored value never goes above
        // 4. It is written on a background task.
        if (mGuideAppearanceCount <= MAX_GUIDE_APPEARANCE_COUNT) {
            mGuideAppearanceCount++;
            new SharedPreferencesTask().execute(true);
        }
        mActivity.get().allowScreenRotation();
        super.onPause();
    }

    @Override
    protected void attachRestoredImage(final Images image) {
        // Images that arrive while the fragment is hidden or being removed are not attached.
        if (!isHidden() && !isRemoving()) {
            super.attachRestoredImage(image);

            // Each image is added in its own posted runnable, so children and strip entries follow
            // the order in which images are posted.
            mDataHandler.post(new Runnable() {
                @SuppressLint("InlinedApi")
                @Override
                public void run() {
                    EditableImageView view = createNewImageView();
                    mSmileyLayout.addView(view);

                    try {
                        SVG svg = null;

                        // Edited layers load from the saved copy, and nothing is drawn if that
                        // file is missing. Unedited ones load from assets under "images large/"
                        // plus the lower-cased category, e.g. Eyes gives "images large/eyes/".
                        // Locale.ENGLISH keeps that folder name the same in every device locale.
                        if (image.mWasEdited) {
                            // loading the saved copy if the layer was eddited
                            BitmapUtils.checkEditsDirectoryExistence(getActivity());
                            File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, image.mLargeImage);

                            if (file.exists()) {
                                String pathToLargeFile = BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + image.mLargeImage;
                                InputStream stream = new BufferedInputStream(new FileInputStream(pathToLargeFile));
                                svg = SVG.getFromInputStream(stream);
                            }
                        } else {
                            String pathToLargeFile = "images large/" + image.mCategory.toString().toLowerCase(Locale.ENGLISH) + "/" + image.mLargeImage;
                            svg = SVG.getFromAsset(getActivity().getAssets(), pathToLargeFile);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        if (svg != null) {
                            svg.registerExternalFileResolver(mFileResolver);
                            // Images flagged as bitmaps are rendered by a separate task; the
                            // others are turned into a Picture here.
                            if (image.mIsBitmap)
                                new RenderPictureDrawableTask(view, svg).execute();
                            else
                                view.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
                        }

                        view.setIsOriginalImage(!image.mWasEdited);
                        view.setImage(image);
                        view.setFillColor(image.mFillColor);
                    } catch (IOException e) {
                        Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
                    } catch (SVGParseException e) {
                        Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
                    }

                    // Restored text layers are recognised by category and flag, and each one
                    // raises the text layer count.
                    if ((image.mCategory == Category.Other) && !image.mIsHairUnique) {
                        image.mIsTextTool = true;
                        mMenuHandler.updateTextLayersCount(1);
                    }

                    mAdapter.add(image);
                    mAdapter.notifyDataSetChanged();

                    // Body, Eyes, Mouth and unique hair are keyed by category ordinal, so a second
                    // image of such a category replaces the first entry. All other layers get
                    // sequential keys from mLastKey.
                    switch (image.mCategory) {
                        case Body:
                        case Eyes:
                        case Mouth:
                            mSmileyContent.put(image.mCategory.ordinal(), image);
                            break;

                        case Hair:
                            if (image.mIsHairUnique)
                                mSmileyContent.put(image.mCategory.ordinal(), image);
                            else {
                                mSmileyContent.put(mLastKey, image);
                                mLastKey++;
                            }
                            break;

                        default:
                            mSmileyContent.put(mLastKey, image);
                            mLastKey++;
                            break;
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Maps the secondary-pointer codes onto the primary ones: 5 (pointer down) becomes 0
        // (down) and 6 (pointer up) becomes 1 (up). Both kinds then take the same path.
        int actionCode = action & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();

        if (actionCode < 7 && actionCode > 4) {
            // if the action is a pointer up/down, subtract 5 from it
            // so it accurately represents the down/up code
            actionCode -= 5;
        }

        int pIndex;
        if (pointerCount > 1) {
            // With several fingers, the index of the finger that went down or up is packed into
            // the action bits. With one finger it is always 0.
            pIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
        } else {
            pIndex = 0;
        }
        int pId = event.getPointerId(pIndex);

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                // a new finger touches the screen
                handleActionDown(pIndex, pId, event);
                break;

            case MotionEvent.ACTION_MOVE:
                // a finger is moved on the screen
                handleActionMove(pointerCount, event);
                break;

            case MotionEvent.ACTION_UP:
                // a finger is leaving the screen
                handleActionUp(pIndex, pId, event);
                break;

            default:
                break;
        }
        // Consuming every event keeps the layout receiving the rest of the gesture.
        return true;
    }

    private void handleActionDown(int pIndex, int pId, MotionEvent event) {
        if (mCurrentEditableView != null) {
            int x = (int) event.getX(pIndex);
            int y = (int) event.getY(pIndex);

            // The first finger down saves the view state that undo reverts to and records
            // EditImage.
            if (mCurrentEditableView.getCountPointsOfContact() == 0) {
                mCurrentEditableView.saveState();
                mLastAction = LastAction.EditImage;
            }

            TouchPoint touchPoint = new TouchPoint(x, y, pId, pIndex);
            touchPoint.mIsValid = false;
            touchPoint.mIsDown = true;

            mCurrentEditableView.addTouchPoint(touchPoint);
            // A third contact toggles the view's lock state on each such down.
            if (mCurrentEditableView.getCountPointsOfContact() >= 3) {
                mCurrentEditableView.setIsLocked(!mCurrentEditableView.getIsLocked()); // switch lock state if necessary
            }

            touchPoint.mIsValid = true;
            mPointersMap.put(pId, touchPoint);
        }
    }

    private void handleActionUp(int pIndex, int pId, MotionEvent event) {
        if (mCurrentEditableView != null) {
            TouchPoint oldPoint = mPointersMap.get(pId);
            if (oldPoint != null) {

                // When the last finger lifts, the gesture is over and undo becomes available.
                if (oldPoint.mIsValid) {
                    mCurrentEditableView.removeTouchPoint(pId);
                    if (mCurrentEditableView.getCountPointsOfContact() == 0) {
                        mMenuHandler.enableUndo();
                    }
                }

                oldPoint.mIsValid = false;
                oldPoint.mIsDown = false;
                mPointersMap.put(pId, oldPoint);
            }
        }
    }

    private void handleActionMove(int pointerCount, MotionEvent event) {
        if (mCurrentEditableView != null) {
            // A move event reports every finger, so each pointer is compared with its last stored
            // position.
            for (int pIndex = 0; pIndex < pointerCount; pIndex++) {
                int pId = event.getPointerId(pIndex);
                int x = (int) event.getX(pIndex);
                int y = (int) event.getY(pIndex);

                TouchPoint oldPoint = mPointersMap.get(pId);
                if (oldPoint != null && oldPoint.mIsValid) {
                    int dx = x - oldPoint.mCoordinates.x;
                    int dy = y - oldPoint.mCoordinates.y;

                    // Either delta may be non-zero, so a move along only one axis is applied too.
                    if ((dx != 0 || dy != 0) && (Math.abs(dx) >= 1 || Math.abs(dy) >= 1)) {
                        int touchPointsCount = mCurrentEditableView.getCountPointsOfContact();
                        mCurrentEditableView.refresh();

                        try {
                            // One contact moves the layer; two rotate and scale it. With three or
                            // more, only the stored positions are updated.
                            if (touchPointsCount == 1) {
                                mCurrentEditableView.translate(dx, dy);
                            } else if (touchPointsCount == 2) {
                                TouchPoint[] scalePoints = mCurrentEditableView.getPointsOfContact();

                                // With two contacts, the other finger, where it last was, serves
                                // as the pivot. Rotation and scale are measured from the pivot to
                                // the moving finger's old and new positions.
                                TouchPoint centerPoint = (scalePoints[0].mPointerId != pId) ?
                                        scalePoints[0] : scalePoints[1];

                                float oldDist = getDistance(centerPoint.mCoordinates.x, centerPoint.mCoordinates.y,
                                        oldPoint.mCoordinates.x, oldPoint.mCoordinates.y);

                                float currentDist = getDistance(centerPoint.mCoordinates.x, centerPoint.mCoordinates.y, x, y);

                                float oldInclinationAngle = getInclination(centerPoint.mCoordinates.x, centerPoint.mCoordinates.y,
                                        oldPoint.mCoordinates.x, oldPoint.mCoordinates.y);
                                float currentInclinationAngle = getInclination(centerPoint.mCoordinates.x, centerPoint.mCoordinates.y, x, y);

                                // Example: pivot at (0,0), old (100,0), new (100,100). The
                                // distance goes from 100 to about 141, so distDiff is about 41,
                                // and the angle goes from 0 to 45, so the layer turns by 45.
                                float distDiff = currentDist - oldDist;
                                float inclinationDiff = currentInclinationAngle - oldInclinationAngle;

                                // getInclination stays within -90..90, so crossing the vertical
                                // gives a jump near 180, e.g. 89 to -89 is -178. Such a step is
                                // ignored.
                                if (Math.abs(inclinationDiff) > 100) // to prevent angle jump (180 degrees) to bottom
                                    inclinationDiff = 0;

                                mCurrentEditableView.setAngle(mCurrentEditableView.getAngle() + inclinationDiff);
                                mCurrentEditableView.setScale((int) distDiff, 0.005f);
                            }

                        } catch (Exception e) {
                            // we don't want the app to crash
                        }
                    }

                    // The stored position is updated even when no transform was applied or the
                    // transform threw.
                    oldPoint.mCoordinates.x = x;
                    oldPoint.mCoordinates.y = y;
                    mPointersMap.put(pId, oldPoint);
                }
            }
        }
    }

    private float getDistance(int x, int y, int x1, int y1) {
        // Euclidean distance in pixels.
        return (float) Math.sqrt((x1 - x) * (x1 - x) + (y1 - y) * (y1 - y));
    }

    private float getInclination(int x1, int y1, int x2, int y2) {
        // Returns the slope angle in degrees from atan, e.g. (0,0) to (10,10) gives 45. Opposite
        // directions give the same angle: (0,0) to (-10,-10) is also 45. A vertical line returns
        // 90.
        int difX = x2 - x1;
        int difY = y2 - y1;

        if (difX == 0)
            return 90;
        else return (float) (Math.atan((float) difY / difX) * 180 / Math.PI);
    }

    public void setFillColor(final int color, final boolean canBeUndone) {
        // Nothing happens when no image layer is selected. Undo calls this with canBeUndone false
        // so it does not arm undo again.
        if (mCurrentEditableView != null) {
            mDataHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Images image = mCurrentEditableView.getImage();

                        SVG svg;
                        BitmapUtils.checkEditsDirectoryExistence(getActivity());
                        File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, image.mLargeImage);

                        // The saved copy is recoloured if one exists, otherwise the original asset
                        // from the category folder.
                        if (file.exists()) {
                            String pathToLargeFile = BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + image.mLargeImage;
                            InputStream stream = new BufferedInputStream(new FileInputStream(pathToLargeFile));
                            svg = SVGHelper.getRecoloredSVG(stream, image, toHex(color));
                            svg.registerExternalFileResolver(mFileResolver);
                        } else {
                            String pathToLargeFile = "images large/" + image.mCategory.toString().toLowerCase(Locale.ENGLISH) + "/" + image.mLargeImage;
                            svg = SVGHelper.getRecoloredSVG(getActivity().getAssets().open(pathToLargeFile), image, toHex(color));
                        }

                        mCurrentEditableView.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
                        // toHex drops the alpha byte, which the SVG colour text cannot hold, so
                        // Color.WHITE is stored as "#ffffff" and read back as opaque.
                        mCurrentEditableView.setFillColor(toHex(color));

                        if (canBeUndone) {
                            mLastAction = LastAction.ChangeColor;
                            mMenuHandler.enableUndo();
                        }

                        logger.info("set color to " + toHex(color));
                    } catch (IOException e) {
                        Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
                    } catch (SVGParseException e) {
                        Log.i("EditModeFragment", "SVGParser.getSVGFromAsset + " + e.getMessage());
                    }
                }
            });
        }
    }

    private String toHex(int color) {
        // Keeps the low 24 bits as six lowercase hex digits, e.g. 0xFF3366CC gives "#3366cc".
        return String.format("#%06x", color & 0xFFFFFF);
    }

    public int getFillColor() {
        // Parses the view's stored hex colour back to an int, which is always opaque because toHex
        // drops alpha.
        if (mCurrentEditableView != null)
            return Color.parseColor(mCurrentEditableView.getFillColor());
        else
            return DEFAULT_COLOR;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Writes each edited layer's view transform into its saved SVG, stores all content, then
     * leaves the screen.
     */
    class SaveEditsTask extends SaveSmileyTask {

        public SaveEditsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            for (int i = 0; i < mSmileyContent.size(); i++) {
                Images image = mSmileyContent.valueAt(i);

                if (image.mWasEdited) {
                    // The view is looked up by the image's layer index, which the index shifts in
                    // deleteTextLayer keep in step with the children.
                    EditableImageView view = (EditableImageView) mSmileyLayout.getChildAt(image.mPositionIndex);
                    boolean isFirst = true;
                    String transformText = "";
                    // Converts view pixels into SVG viewport units. For example, a viewport
                    // maximum of 1000 and a 500 px wide view give 2.
                    float baseValue = (float) BitmapUtils.SVG_VIEWPORT_MAX / view.getWidth();

                    if (view.getAngle() != 0) {
                        // A comma goes before an item only when something already precedes it. The
                        // scale item ends its inner translate with its own ", ".
                        if (transformText.length() > 0) {
                            if (!isFirst) {
                                transformText += ", ";
                            }
                        }
                        // Rotates about the image centre, with the centre converted to viewport
                        // units.
                        transformText += ROTATE + String.format(Locale.ENGLISH, "(%.6f, %.6f, %.6f)",
                                view.getAngle(), view.getCenterImage().x * baseValue, view.getCenterImage().y * baseValue);
                        isFirst = false;
                    }
                    if (view.getScale() != 1) {
                        if (transformText.length() > 0) {
                            if (!isFirst) {
                                transformText += ", ";
                            }
                        }
                        float scale = view.getScale();
                        // Translating by -c*(s-1) before scale(s) keeps the centre fixed. For
                        // example, a centre of 100 with scale 2 gives translate(-100) scale(2),
                        // which maps 100 to 200 - 100 = 100.
                        transformText += TRANSLATE + String.format(
                                Locale.ENGLISH,
                                "(%.6f, %.6f), ",
                                -view.getCenterImage().x * baseValue * (scale - 1),
                                -view.getCenterImage().y * baseValue * (scale - 1)); // translate back

                        transformText += SCALE + String.format(Locale.ENGLISH, "(%.6f)", scale);
                        isFirst = false;
                    }
                    if (view.getTranslationX() != 0 || view.getTranslationY() != 0) {
                        if (transformText.length() > 0) {
                            if (!isFirst) {
                                transformText += ", ";
                            }
                        }
                        // The view's translation in pixels, converted to viewport units.
                        transformText += TRANSLATE + String.format(Locale.ENGLISH, "(%.6f, %.6f)",
                                view.getTranslationX() * baseValue, view.getTranslationY() * baseValue);
                        isFirst = false;
                    }

                    try {
                        SVGHelper.saveEditedFile(getActivity(), image, view.getIsOriginalImage(),
                                transformText, view.getFillColor());

                        // Only after a successful write does the image record take the view's
                        // colour; undo of a colour change restores this value.
                        image.mFillColor = view.getFillColor();
                    } catch (IOException e) {
                        Log.i("EditModeFragment", "SaveEditsTask + " + e.getMessage());
                    } catch (XmlPullParserException e) {
                        Log.i("EditModeFragment", "SaveEditsTask + " + e.getMessage());
                    }
                }
            }

            // All content is stored after the loop, including layers whose write failed, and the
            // task returns true.
            DataWrapper wrapper = new DataWrapper(mActivity.get());
            wrapper.addImagesToSmile(mSmileyContent);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            // Goes back only if the hosting activity is still alive and not finishing.
            mDataHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        EMakerMainActivity parentActivity = (EMakerMainActivity) mContext;
                        if (parentActivity.isAlive() && !parentActivity.isFinishing()) {
                            parentActivity.onBackPressed();
                        }
                    }
                }
            });
        }
    }

    /**
     * With true it writes the guide count to preferences; with false it reloads the count. commit
     * blocks, but only this background thread.
     */
    class SharedPreferencesTask extends AsyncTask<Boolean, Integer, Void> {

        @Override
        protected Void doInBackground(Boolean... params) {
            if (params[0]) {
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putInt(GUIDE_APPEARANCE_COUNT, mGuideAppearanceCount);
                edit.commit();
            } else {
                mGuideAppearanceCount = mSharedPreferences.getInt(GUIDE_APPEARANCE_COUNT, 1);
            }
            return null;
        }
    }
}
