/*
 * Builds the start screen from three lists: lesson rows made from two parallel string-array
 * resources, a rate row that opens the app's store page, and a reminder list shown through
 * AlarmAdapter. Tapping a lesson that is not locked starts SublessonsActivity with the 1-based
 * lesson number, title and description. onResume refreshes the lesson rows, because their state
 * can change while another screen is in front.
 */
package com.talvenix.polyglotgerman;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.SublessonsActivity;

import java.util.ArrayList;

import util.ThemeUtils;

/** The first screen: the lessons, the rate row and the weekday reminders. */
public class Main extends AppCompatActivity {
    private LessonListAdapter lessonAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterwards are
        // built with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lessons);

        String[] titles = getResources().getStringArray(R.array.lesson_titles);
        String[] descriptions = getResources().getStringArray(R.array.lesson_descriptions);
        ArrayList<LessonItem> items = new ArrayList<>();
        // The loop follows titles, so descriptions must hold at least as many entries, or indexing
        // it throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++)
            items.add(new LessonItem(titles[i], descriptions[i]));
        lessonAdapter = new LessonListAdapter(items);

        ListView lessons = findViewById(R.id.lessons);
        lessons.setAdapter(lessonAdapter);
        lessons.setOnItemClickListener((parent, view, position, id) -> {
            // a locked lesson does not open
            if (Program.getLessonState(position + 1) == 0)
                return;
            Intent intent = new Intent(this, SublessonsActivity.class);
            // Lesson numbers are 1-based. The row at position 0 is lesson 1, the same number the
            // lock check above passes to Program.getLessonState.
            intent.putExtra("lesson_id", position + 1);
            intent.putExtra("title", items.get(position).title);
            intent.putExtra("desc", items.get(position).description);
            startActivity(intent);
        });

        ListView rate = findViewById(R.id.rate);
        rate.setAdapter(new RateAdapter());
        // A tap on any row of the rate list opens the store page for this app's own package name.
        rate.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()))));

        ListView alarms = findViewById(R.id.alarms);
        alarms.setAdapter(new AlarmAdapter());
        // From Android 13 on, notifications need a runtime permission, so it is requested on each
        // creation of this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ratings and unlocked lessons change in the lessons
        lessonAdapter.notifyDataSetChanged();
    }
}
