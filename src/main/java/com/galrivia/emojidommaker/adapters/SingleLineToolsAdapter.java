/*
 * Backs a strip of tool icons built on the caller's list of Images. Callers append items, then
 * mark the last one or two positions as separators or append blank placeholders. getView picks a
 * background from the separator set and the no-ads flag. It then either loads the icon through the
 * universal image loader or hides it. The context must be the main activity, because it is cast to
 * reach the application's no-ads flag and the layout inflater.
 */
package com.galrivia.emojidommaker.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrivia.emojidommaker.EMakerApplication;
import com.galrivia.emojidommaker.EMakerMainActivity;
import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.helpers.BitmapUtils;

import java.util.List;
import java.util.TreeSet;

/**
 * Adapter for the tool strip. The separator, selection and empty-image sets hold indexes into
 * mImages, and delete() moves them along with the items that follow the deleted one.
 */
public class SingleLineToolsAdapter extends BaseAdapter{

    /**
     * getViewTypeCount returns 2, so the list keeps recycled separator rows and item rows in
     * separate pools.
     */
    public static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_MAX_COUNT = 2;

    private Context mContext;
    private ImageLoader mImageLoader;
    /**
     * Assigned directly from the constructor argument, so add() and delete() also change the
     * caller's list.
     */
    private List<Images> mImages;
    private TreeSet<Integer> mSelectedItemsSet;
    private TreeSet<Integer> mSeparatorsSet;
    private TreeSet<Integer> mEmptyImagesSet;

    public SingleLineToolsAdapter(Context context, List<Images> current){
        mContext = context;
        mImages = current;
        mImageLoader = ImageLoader.getInstance();
        mSeparatorsSet = new TreeSet<>();
        mSelectedItemsSet = new TreeSet<>();
        mEmptyImagesSet = new TreeSet<>();
    }

    public void add(Images item) {
        mImages.add(item);
    }

    /**
     * Marks the newest item as a separator, so call it after adding that item. With no ads, the
     * item before it is marked too. For example, with 10 items positions 8 and 9 become
     * separators, and getView draws 8 (even) with the top drawable and 9 (odd) with the bottom
     * one.
     */
    public void addSeparator() {
        if (((EMakerApplication)((EMakerMainActivity)mContext).getApplication()).getNoAds()) {
            mSeparatorsSet.add(mImages.size() - 2);
        }
        mSeparatorsSet.add(mImages.size()-1);
    }

    /**
     * The placeholder has empty image and icon names, and its index is recorded so getView draws
     * it fully transparent.
     */
    public void addEmptyImage(){
        mImages.add(new Images(Category.Body, "", ""));
        mEmptyImagesSet.add(mImages.size()-1);
    }

    /**
     * The index is read before removal because removePosition needs the old position. indexOf and
     * remove both match through Images.equals, so the first item with the same image and icon
     * names is removed. If nothing matches, no sets change, but the list is still told to refresh.
     */
    public void delete(Images image){
        int position = mImages.indexOf(image);
        if (mImages.remove(image)) {
            removePosition(mSeparatorsSet, position);
            removePosition(mSelectedItemsSet, position);
            removePosition(mEmptyImagesSet, position);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the deleted position from the set and moves every later index down by one.
     */
    private void removePosition(TreeSet<Integer> positions, int position) {
        // Later indexes are copied first because clearing the tail view removes them from the set
        // as well. For example, deleting 3 from {1,3,5} copies {5}, clears {3,5} and adds 4,
        // leaving {1,4}.
        TreeSet<Integer> later = new TreeSet<>(positions.tailSet(position, false));
        positions.tailSet(position).clear();
        for (int p : later) {
            positions.add(p - 1);
        }
    }

    public boolean isEmptyImage(int position){
        return mEmptyImagesSet.contains(position);
    }

    @Override
    public Images getItem(int position) {
        // Returns null for a null or empty list; on a non-empty list an out-of-range position
        // still throws.
        return mImages != null && mImages.size() > 0 ? mImages.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    public int getPosition(Images image){
        return mImages.indexOf(image);
    }

    public void selectItemAtPosition(int position){
        mSelectedItemsSet.add(position);
    }

    public void deselectItemAtPosition(int position) {
        if(mSelectedItemsSet.contains(position))
            mSelectedItemsSet.remove(position);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type decides only the background. Whether an icon is shown is decided separately by
        // the empty-image check below.
        int type = getItemViewType(position);
        convertView = convertView == null ? getNewView(type, parent) : convertView;
        ViewHolder holder = (ViewHolder) convertView.getTag();

        Images current = getItem(position);

        if(type == TYPE_ITEM) {
            holder.mIconView.setBackgroundResource(R.drawable.tool_border_selector);
        } else {
            // With ads, every separator uses one selector drawable. Without ads, even and odd
            // positions get the top and bottom halves that addSeparator marks in pairs.
            if (!((EMakerApplication)((EMakerMainActivity)mContext).getApplication()).getNoAds()) {
                holder.mIconView.setBackgroundResource(R.drawable.tool_separator_selector);
            } else {
                if (position % 2 == 0) {
                    holder.mIconView.setBackgroundResource(R.drawable.tool_top_separator);
                } else {
                    holder.mIconView.setBackgroundResource(R.drawable.tool_bottom_separator);
                }
            }
        }

        if (!isEmptyImage(position)) {
            // setImageAlpha exists only from API 16, so older versions use setAlpha. Alpha 255
            // restores full opacity on a recycled row that last showed a placeholder at 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.mIconView.setImageAlpha(255);
            } else {
                holder.mIconView.setAlpha(255);
            }
            holder.mIconView.setSelected(mSelectedItemsSet.contains(position));
            if (current.mIsTextTool) {
                // Text-tool icons are files in the edited-layers folder and load through a file
                // URI. All other icons load from the "tool icons" assets folder.
                mImageLoader.displayImage("file://" + BitmapUtils.PATH_TO_EDITED_LAYERS + "/" + current.mToolIcon, holder.mIconView);
            } else {
                mImageLoader.displayImage("assets://" + "tool icons/" + current.mToolIcon, holder.mIconView);
            }
        } else {
            // Alpha 0 hides whatever icon the recycled view last showed, while the row keeps its
            // background and selection state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                holder.mIconView.setImageAlpha(0);
            } else {
                holder.mIconView.setAlpha(0);
            }
            holder.mIconView.setSelected(mSelectedItemsSet.contains(position));
        }
        return convertView;
    }

    private View getNewView(int type, ViewGroup parent){
        View convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.tool_icon_layout, parent, false);
        convertView.setTag(fillHolder(convertView));
        return convertView;
    }

    private ViewHolder fillHolder(View view){
        ViewHolder holder = new ViewHolder();
        holder.mIconLayout = view.findViewById(R.id.tool_layout);
        holder.mIconView = view.findViewById(R.id.tool_imageview);
        return holder;
    }

    static class ViewHolder{
        public ImageView mIconView;
        public ViewGroup mIconLayout;
    }
}
