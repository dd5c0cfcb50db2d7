/*
 * Robolectric tests for the lesson list on the start screen and for the stored progress behind it.
 * Rows are read by asking the adapter for fresh views, and the rating text and icon tint are taken
 * from them. The progress tests feed answers straight to Program, then reset the app's static
 * state between checks, to show that ratings, answer history and unlocked lessons survive as they
 * would across a restart.
 */
package com.talvenix.polyglotgerman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.SublessonsActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quiz.LessonStatus;
import util.ThemeUtils;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;
    private ListView lessons;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    private void startMain() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        lessons = main.findViewById(R.id.lessons);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so each call shows the adapter's
        // data at that moment.
        return lessons.getAdapter().getView(position, null, lessons);
    }

    /** The rating text of a lesson row, or null when it is hidden (locked). */
    private static String rating(View row) {
        TextView text = row.findViewById(R.id.ratingValue);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * The icon's tint is read by reflection from the private mTint field of the drawable's
     * constant state, and its default color is compared with a theme color.
     */
    private int circle(View row) throws Exception {
        Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
        Field tint = icon.getConstantState().getClass().getDeclaredField("mTint");
        tint.setAccessible(true);
        return ((ColorStateList) tint.get(icon.getConstantState())).getDefaultColor();
    }

    private int color(int attr) {
        // Resolves a theme attribute to its color, so the expected circle colors follow the active
        // theme.
        return ThemeUtils.getThemeColor(main, attr);
    }

    @Test
    public void startShowsLessonsAndOpensOnlyOpenOnes() throws Exception {
        startMain();
        // On a fresh install only lesson 1 is open, rated 0.0 with the current circle; lesson 2
        // has its rating hidden and the disabled circle.
        assertEquals(16, lessons.getAdapter().getCount());
        View first = row(0);
        View second = row(1);
        assertEquals("0.0", rating(first));
        assertEquals(color(R.attr.theme_color_circle_current), circle(first));
        assertNull(rating(second));
        assertEquals(color(R.attr.theme_color_circle_disabled), circle(second));
        // reminders need the notification permission, asked for at the start
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Drops the starts recorded during setup, so the locked-row check below sees only what its
        // own tap started.
        shadowOf(main).clearNextStartedActivities();

        lessons.performItemClick(second, 1, 0);
        assertNull(shadowOf(main).getNextStartedActivity());

        lessons.performItemClick(first, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SublessonsActivity.class.getName(), intent.getComponent().getClassName());
        // Row position 0 maps to lesson_id 1, and its title and description come from index 0 of
        // the string arrays.
        assertEquals(1, intent.getIntExtra("lesson_id", 0));
        assertEquals(main.getResources().getStringArray(R.array.lesson_titles)[0], intent.getStringExtra("title"));
        assertEquals(main.getResources().getStringArray(R.array.lesson_descriptions)[0], intent.getStringExtra("desc"));
    }

    @Test
    public void rateRowOpensTheStorePage() {
        startMain();
        ListView rate = main.findViewById(R.id.rate);
        View row = rate.getAdapter().getView(0, null, rate);
        assertEquals(main.getString(R.string.rate_title), ((TextView) row.findViewById(R.id.title)).getText().toString());
        rate.performItemClick(row, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("id=com.talvenix.polyglotgerman"));
    }

    @Test
    public void ratingCountsTheLastTwentyAnswersAndIsKept() throws Exception {
        // Each correct answer among the last 20 adds 0.25: after 5 wrong and 18 correct, the
        // newest 20 are 2 wrong then 18 correct, so 18 × 0.25 = 4.5.
        assertEquals(0f, Program.getRating(3), 0);
        for (int i = 0; i < 5; i++)
            Program.addWrongAnswer(3);
        for (int i = 0; i < 18; i++)
            Program.addCorrectAnswer(3);
        assertEquals(4.5f, Program.getRating(3), 0.001f);
        // The clone is a copy that later calls cannot change, compared again after the reset.
        byte[] statistic = Program.getStatistic(3).clone();
        // The oldest answers come first: slots 0 and 1 hold the last two wrong answers, and slots
        // 2 to 19 hold the correct ones.
        assertEquals(LessonStatus.BAD, statistic[1]);
        assertEquals(LessonStatus.GOOD, statistic[2]);
        assertEquals(LessonStatus.GOOD, statistic[19]);

        // The reset drops the cached lessons, so the reads below come from stored data, as after a
        // restart.
        AppState.reset();
        assertEquals(4.5f, Program.getRating(3), 0.001f);
        assertArrayEquals(statistic, Program.getStatistic(3));
        // a lesson with a rating of its own is open
        assertEquals(1, Program.getLessonState(3));

        // Twenty more correct answers push every wrong one out of the window, which gives the top
        // rating of 5.
        for (int i = 0; i < 20; i++)
            Program.addCorrectAnswer(3);
        assertEquals(5f, Program.getRating(3), 0.001f);
    }

    @Test
    public void unlockedLessonStaysOpenAfterRestart() throws Exception {
        assertEquals(0, Program.getLessonState(2));
        // Unlocking lesson 2 is stored at once, so its state is still 1 after the reset below.
        Program.unlockLesson(2);
        assertEquals(1, Program.getLessonState(2));
        AppState.reset();
        assertEquals(1, Program.getLessonState(2));
        assertEquals(0, Program.getLessonState(3));

        // ids past the last lesson are ignored
        Program.unlockLesson(17);
        Program.addCorrectAnswer(17);
        Program.addWrongAnswer(17);
        assertEquals(0, Program.getLessonState(17));
        assertEquals(0f, Program.getRating(17), 0);
        assertNull(Program.getStatistic(17));
    }

    @Test
    public void lessonAfterOneRatedFourAndAHalfOpensOnRestart() throws Exception {
        // Eighteen correct then two wrong give 4.5, which after the reset shows lesson 1 as
        // finished and lesson 2 as open in the list.
        for (int i = 0; i < 18; i++)
            Program.addCorrectAnswer(1);
        Program.addWrongAnswer(1);
        Program.addWrongAnswer(1);
        AppState.reset();
        startMain();
        View first = row(0);
        assertEquals("4.5", rating(first));
        assertEquals(color(R.attr.theme_color_circle_finished), circle(first));
        assertEquals("0.0", rating(row(1)));
        assertEquals(color(R.attr.theme_color_circle_current), circle(row(1)));
        assertNull(rating(row(2)));

        // the unlock was saved: lesson 2 stays open when lesson 1 drops below 4.5
        Program.addWrongAnswer(1);
        // A third wrong answer pushes out a correct one: 17 × 0.25 = 4.25.
        assertEquals(4.25f, Program.getRating(1), 0.001f);
        AppState.reset();
        assertEquals(1, Program.getLessonState(2));
    }
}
