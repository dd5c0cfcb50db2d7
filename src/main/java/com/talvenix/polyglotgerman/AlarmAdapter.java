/*
 * Lists seven alarm rows, positions 0 to 6. Each row shows a day name from the weekDays string
 * array, its alarm time and an on/off switch, all read from Alarm.Schedule. Rows reuse inflated
 * views through a view holder kept in the view tag. Flipping a switch writes the new state back to
 * Alarm.Schedule and redraws the list. It then schedules or cancels the system alarm, using the
 * position plus one as the alarm id.
 */
package com.talvenix.polyglotgerman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.braladex.polyglotgerman.lite.R;

import util.DrawableUtils;
import util.ThemeUtils;

class AlarmAdapter extends BaseAdapter {
    static class AlarmViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        SwitchCompat check;
    }

    @Override
    public int getCount() {
        // Fixed at seven rows, and each position indexes both R.array.weekDays and Alarm.Schedule,
        // so the day array needs at least seven entries.
        return 7;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Pads each part to two digits, so (7, 5) gives "07:05" while (14, 30) is appended as is and
     * gives "14:30".
     */
    private String formatTime(int hours, int minute) {
        StringBuilder builder = new StringBuilder();
        if (hours < 10)
            builder.append('0');
        builder.append(hours);
        builder.append(':');
        if (minute < 10)
            builder.append('0');
        builder.append(minute);
        return builder.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        // Only a missing row is inflated; a recycled row already carries its holder in the tag,
        // which is read back below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false);
            AlarmViewHolder holder = new AlarmViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);
            holder.subtitle = convertView.findViewById(R.id.subtitle);
            holder.check = convertView.findViewById(R.id.check);
            convertView.setTag(holder);
        }

        AlarmViewHolder holder = (AlarmViewHolder) convertView.getTag();

        boolean checked = Alarm.Schedule.isEnabled(position);
        int iconColor = ThemeUtils.getThemeColor(context, R.attr.colorAccent);
        int titleColor = ThemeUtils.getThemeColor(context, R.attr.colorAccent);
        int subtitleColor = ThemeUtils.getThemeColor(context, R.attr.theme_color_300);
        // A disabled row keeps each color's RGB but masks its alpha down to 0x33 of 0xFF, so the
        // whole row draws faded.
        if (!checked) {
            iconColor &= 0x33FFFFFF;
            titleColor &= 0x33FFFFFF;
            subtitleColor &= 0x33FFFFFF;
        }
        holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(context, checked ? R.drawable.alarm_on : R.drawable.alarm_off, iconColor));
        holder.title.setText(context.getResources().getStringArray(R.array.weekDays)[position]);
        holder.title.setTextColor(titleColor);

        int[] time = Alarm.Schedule.getTime(position);
        holder.subtitle.setText(formatTime(time[0], time[1]));
        holder.subtitle.setTextColor(subtitleColor);

        // The old listener is cleared first, so setChecked on a recycled row cannot fire the
        // previous row's listener and schedule or cancel that row's alarm.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(Alarm.Schedule.isEnabled(position));
        holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The time is read before the state changes. Alarm ids are the position plus one,
                // so row 0 uses id 1.
                int[] time = Alarm.Schedule.getTime(position);
                Alarm.Schedule.setEnabled(position, isChecked);
                // Redrawing makes the row switch between its faded and full colors straight away.
                notifyDataSetChanged();
                if (Alarm.Schedule.isEnabled(position)) {
                    Alarm.schedule(Program.getAppContext(), position + 1, time[0], time[1]);
                } else {
                    Alarm.cancel(Program.getAppContext(), position + 1);
                }
            }
        });
        return convertView;
    }
}
