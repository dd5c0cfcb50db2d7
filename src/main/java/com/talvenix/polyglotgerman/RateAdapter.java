/*
 * Supplies a one-row list that asks the user to rate the app, showing a white rate icon, a title
 * and a text. The row is inflated once and reused through a view holder kept in the tag. The title
 * is drawn in opaque white and the description in white at alpha 0x99, about 60 percent.
 */
package com.talvenix.polyglotgerman;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.R;

import util.DrawableUtils;

public class RateAdapter extends BaseAdapter {
    RateAdapter() {
    }

    @Override
    public int getCount() {
        // Exactly one row, so getView only ever sees position 0 and the branch below always fills
        // it.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class RateViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            RateViewHolder holder = new RateViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);
            holder.desc = convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        }
        RateViewHolder holder = (RateViewHolder) convertView.getTag();
        // The colors are set on every call, so a reused view always gets them even though it is
        // not inflated again.
        holder.title.setTextColor(0xFFFFFFFF);
        holder.desc.setTextColor(0x99FFFFFF);

        if (position == 0) {
            holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(parent.getContext(), R.drawable.rate, 0xFFFFFFFF));
            holder.title.setText(R.string.rate_title);
            holder.desc.setText(R.string.rate_text);
        }
        return convertView;
    }
}
