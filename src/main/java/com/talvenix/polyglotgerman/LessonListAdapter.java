/*
 * Supplies the rows of the lesson list: each row shows a lesson's title and description with a
 * tinted circle and a rating taken from Program, where list position p is lesson number p + 1.
 * Rows are recycled through a ViewHolder kept in the view's tag, so every call sets each visible
 * property again.
 */
package com.talvenix.polyglotgerman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.R;

import java.util.ArrayList;
import java.util.Locale;

import util.DrawableUtils;
import util.ThemeUtils;

class LessonListAdapter extends BaseAdapter {
	
	private ArrayList<LessonItem> items;
	
	LessonListAdapter(ArrayList<LessonItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * No item objects are exposed: every row gives a null item and an id of 0.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.lesson_list_item, parent, false);
			holder = new ViewHolder();
			holder.icon = view.findViewById(R.id.icon);
			holder.title = view.findViewById(R.id.title);
			holder.description = view.findViewById(R.id.desc);
			holder.ratingValue = view.findViewById(R.id.ratingValue);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		LessonItem item = items.get(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.ratingValue.setText(String.format(Locale.ENGLISH, "%3.1f", Program.getRating(position + 1)));

		int color;
		// state 0 means the lesson is still locked
		if (Program.getLessonState(position + 1) == 0) {
			color = ThemeUtils.getThemeColor(context, R.attr.theme_color_circle_disabled);
			holder.ratingValue.setVisibility(View.INVISIBLE);
		} else {
			color = ThemeUtils.getThemeColor(context, Program.getRating(position + 1) >= 4.5 ? R.attr.theme_color_circle_finished : R.attr.theme_color_circle_current);
			holder.ratingValue.setVisibility(View.VISIBLE);
		}
		holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.circle, color));
		return view;
	}

    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        TextView ratingValue;
    }
}
