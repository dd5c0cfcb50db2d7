/*
 * Builds a lesson's menu list. Position 0 is a rating row and the last position is a description
 * row; for the ru language, one row per subdictionary sits between them. Every row uses the same
 * recycled layout. Each branch of getView therefore sets the visibility and text of the rating and
 * description views itself, because a reused view may come from another kind of row.
 */
package com.talvenix.polyglotgerman;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.engine.Dictionary;
import com.braladex.polyglotgerman.lite.grammar.Lang;

import java.util.List;
import java.util.Locale;

import util.DrawableUtils;
import util.ThemeUtils;

/**
 * Row 0 shows the lesson rating and the last row opens the description. The rows in between are
 * subdictionaries, offset by one.
 */
public class LessonListAdapter2 extends BaseAdapter {
    /**
     * Subdictionary rows 1 to n read index position minus 1 of this list.
     */
    private List<Dictionary.Subdictionary> subdictionaries;
    private int lessonId;

    public LessonListAdapter2(List<Dictionary.Subdictionary> subdictionaries, int lessonId) {
        this.subdictionaries = subdictionaries;
        this.lessonId = lessonId;
    }

    @Override
    public int getCount() {
        // For any language but ru only the two fixed rows exist, so subdictionary rows are never
        // shown. A null list also gives two rows.
        return Program.getLanguage() != Lang.ru ? 2 : (subdictionaries == null ? 0 : subdictionaries.size()) + 2;
    }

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
        final Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lesson_list_item, parent, false);
            LessonViewHolder holder = new LessonViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);
            holder.desc = convertView.findViewById(R.id.desc);
            holder.rating = convertView.findViewById(R.id.ratingValue);
            convertView.setTag(holder);
        }
        LessonViewHolder holder = (LessonViewHolder) convertView.getTag();

        if (position == 0) {
            float rating = Program.getRating(lessonId);
            // A rating of 4.5 or more tints the circle with the finished color; anything lower
            // uses the current color.
            int clr = rating >= 4.5F ? R.attr.theme_color_circle_finished : R.attr.theme_color_circle_current;
            holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.circle, ThemeUtils.getThemeColor(context, clr)));
            holder.rating.setVisibility(View.VISIBLE);
            // Locale.ENGLISH keeps a dot as the decimal mark on any device, and one decimal is
            // shown, so a rating of 3 prints "3.0".
            holder.rating.setText(String.format(Locale.ENGLISH, "%3.1f", rating));
            holder.rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.m_title_text_size));
            // Any rating above zero counts as a started lesson, so the title reads continue
            // instead of start.
            holder.title.setText(rating > 0F ? R.string.continue_lesson : R.string.start_lesson);
            holder.desc.setVisibility(View.GONE);
            return convertView;
        }

        // Row 0 is handled first, so with the minimum of two rows this branch takes row 1.
        if (position == getCount() - 1) {
            // The description row draws a white icon over a circle background tinted with
            // colorPrimary.
            holder.icon.setBackgroundDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.circle, ThemeUtils.getThemeColor(context, R.attr.colorPrimary)));
            holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.description, 0xFFFFFFFF));
            // INVISIBLE rather than GONE keeps the rating view's space in the layout.
            holder.rating.setVisibility(View.INVISIBLE);
            holder.title.setText(R.string.lesson_description);
            holder.desc.setVisibility(View.GONE);
            return convertView;
        }

        // Reached only for ru, where getCount includes the subdictionaries; a null list adds no
        // rows, so get is never called on it.
        Dictionary.Subdictionary subdictionary = subdictionaries.get(position - 1);
        float percent = subdictionary.getProgress();
        // Progress of 100 or more counts as finished and gets the finished color.
        int clr = percent >= 100F ? R.attr.theme_color_circle_finished : R.attr.theme_color_circle_current;
        holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(context, R.drawable.circle, ThemeUtils.getThemeColor(context, clr)));
        holder.rating.setVisibility(View.VISIBLE);
        // Rounds to a whole percent, so a progress of 66.6 shows "67%".
        holder.rating.setText(String.format(Locale.ENGLISH, "%.0f%%", percent));
        // Subdictionary percentages are drawn at 0.8 of the rating row's text size.
        holder.rating.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.m_title_text_size) * 0.8f);
        holder.title.setText(subdictionary.title);
        // Made visible again because the two fixed rows hide this view on any reused row.
        holder.desc.setVisibility(View.VISIBLE);
        holder.desc.setText(subdictionary.description);
        return convertView;
    }

    private static class LessonViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        TextView rating;
    }
}
