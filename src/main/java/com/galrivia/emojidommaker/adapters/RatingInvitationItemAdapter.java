/*
 * Shows one text row per string in the given array, inflating each row from a layout once and
 * reusing it through a holder stored in the row's tag. Row text is aligned right when the
 * configured locale's language is Arabic and left otherwise.
 */
package com.galrivia.emojidommaker.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrivia.emojidommaker.R;

public class RatingInvitationItemAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private String[] mItems;

    public RatingInvitationItemAdapter(Context context, String[] items){
        mContext = context;
        mItems = items;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int i) {
        return mItems[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View rowView = view;
        // A null view means there is no recycled row, so a holder is built and stored in the tag
        // and later calls can skip findViewById.
        if(view == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.rating_invitation_list_item, viewGroup, false);
            holder.itemName = rowView.findViewById(R.id.message_textview);
            rowView.setTag(holder);
        } else{
            holder = (ViewHolder) view.getTag();
        }
        // Gravity is set on every call, not only when the row is inflated, so a recycled row never
        // keeps an alignment from before.
        if(mContext.getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            holder.itemName.setGravity(Gravity.RIGHT);
        } else {
            holder.itemName.setGravity(Gravity.LEFT);
        }
        holder.itemName.setText(mItems[i]);
        return rowView;
    }

    private static class ViewHolder{
        TextView itemName;
    }
}
