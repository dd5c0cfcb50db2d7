/*
 * Robolectric tests of the lesson flow from the start screen. Opening lesson 1 lists its start
 * row, word sets and description. A word drill raises every word's stored rating to 3 and then
 * offers a restart that clears the ratings. The word list shows group headers and stored ratings.
 * The tests read the state AppState.reset leaves, with every rating at 0 before the drill. The
 * helpers tap list rows and return the Intent the activity asked to start, so a second activity
 * runs only when a test builds it itself.
 */
package com.braladex.polyglotgerman.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.engine.Dictionary;
import com.braladex.polyglotgerman.lite.engine.HtmlHelp;
import com.braladex.polyglotgerman.lite.tools.RatingView;
import com.talvenix.polyglotgerman.AppState;
import com.talvenix.polyglotgerman.Main;
import com.talvenix.polyglotgerman.Program;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    // lesson 1, word set 1; Servus is an option word: offered, never learned
    private static final String[] WORDS = {"Hallo", "Guten Tag", "Guten Morgen", "Tschüss"};
    /**
     * MEANINGS[i] is the meaning shown for WORDS[i]; wordOf depends on this index match.
     */
    private static final String[] MEANINGS = {"привет", "добрый день", "доброе утро", "пока"};
    /**
     * The full option set the drill offers at every step: the four words plus Servus.
     */
    private static final Set<String> GROUP = new HashSet<>(Arrays.asList("Hallo", "Guten Tag", "Guten Morgen", "Tschüss", "Servus"));

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @Test
    public void openLessonShowsStartWordSetsAndDescription() {
        ActivityController<SublessonsActivity> sub = openLesson1();
        ListView list = sub.get().findViewById(R.id.list);
        // In the default Russian resources lesson 1 has four rows: start, two word sets and the
        // description, as the taps below show.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(sub.get().getString(R.string.start_lesson), text(list, 0, R.id.title));
        // The start row shows its rating as a decimal, while a word-set row shows a percentage.
        assertEquals("0.0", text(list, 0, R.id.ratingValue));
        assertEquals("Приветствия", text(list, 1, R.id.title));
        assertEquals("Здороваемся и прощаемся", text(list, 1, R.id.desc));
        assertEquals("0%", text(list, 1, R.id.ratingValue));
        assertEquals(sub.get().getString(R.string.lesson_description), text(list, 3, R.id.title));

        Intent lesson = tap(sub.get(), list, 0);
        // The start row opens the lesson's own activity by class name, Lesson01 for lesson 1.
        assertEquals("com.talvenix.polyglotgerman.Lesson01", lesson.getComponent().getClassName());
        assertEquals(1, lesson.getIntExtra("lesson_id", 0));
        Intent words = tap(sub.get(), list, 2);
        assertEquals(WordsActivity.class.getName(), words.getComponent().getClassName());
        assertEquals(1, words.getIntExtra("lesson_id", 0));
        assertEquals(2, words.getIntExtra("subdictionary_id", 0));
        // A plain tap on a word set does not ask for a reset. The default true makes the test fail
        // if the extra is absent.
        assertFalse(words.getBooleanExtra("reset_statistic", true));
        Intent help = tap(sub.get(), list, 3);
        assertEquals(HtmlHelp.class.getName(), help.getComponent().getClassName());
        // The description row opens the HTML help page named after the lesson.
        assertEquals("lesson01_help", help.getStringExtra("fileName"));
    }

    @Test
    @Config(qualifiers = "en")
    public void englishLessonHasOnlyStartAndDescription() {
        ActivityController<SublessonsActivity> sub = openLesson1();
        ListView list = sub.get().findViewById(R.id.list);
        // With English resources the word-set rows are gone, leaving only start and description at
        // positions 0 and 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Start the lesson", text(list, 0, R.id.title));
        assertEquals("About the lesson", text(list, 1, R.id.title));
        assertEquals(HtmlHelp.class.getName(), tap(sub.get(), list, 1).getComponent().getClassName());
    }

    @Test
    public void drillRaisesRatingsToLearnedAndOffersRestart() {
        ActivityController<SublessonsActivity> sub = openLesson1();
        ListView rows = sub.get().findViewById(R.id.list);
        // Row 1 is word set 1, the set that WORDS belongs to; the Intent from that tap starts the
        // drill.
        WordsActivity drill = Robolectric.buildActivity(WordsActivity.class, tap(sub.get(), rows, 1)).setup().get();
        TextView meaning = drill.findViewById(R.id.meaning);
        int[] expected = new int[4];
        boolean lowered = false;
        // The drill runs until the meaning text is empty. step < 40 stops a drill that would never
        // end.
        for (int step = 0; meaning.length() > 0; step++) {
            assertTrue(step < 40);
            int w = wordOf(meaning);
            ListView options = drill.findViewById(R.id.options);
            Set<String> offered = new HashSet<>();
            for (int i = 0; i < options.getCount(); i++)
                offered.add((String) options.getItemAtPosition(i));
            // Every step offers the same five options, whichever word is asked.
            assertEquals(GROUP, offered);
            // a wrong pick at 0 stays 0; the first word at 1 is picked wrong once and drops to 0
            boolean right = step > 0 && (expected[w] != 1 || lowered);
            // Step 0 is always a wrong pick. After it, only the first word met at rating 1 is
            // picked wrong, and once lowered is set every later pick is right.
            lowered |= step > 0 && !right;
            pick(drill, right ? WORDS[w] : "Servus");
            // Expected rating after the pick: +1 when right, or −1 but not below 0 when wrong,
            // checked against storage after every pick. Example: 0 → wrong → 0, 1 → wrong → 0, 2 →
            // right → 3.
            expected[w] = right ? expected[w] + 1 : Math.max(expected[w] - 1, 0);
            assertEquals(expected[w], stored(WORDS[w]));
        }
        // Proves that the drop from 1 to 0 really happened during the run.
        assertTrue(lowered);
        // When the drill has ended, each word is stored at 3.
        for (String word : WORDS)
            assertEquals(3, stored(word));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(drill.getString(R.string.all_words_learned_text), shadowOf(done).getMessage().toString());
        yes(done);
        // Confirming the all-learned dialog closes the drill.
        assertTrue(drill.isFinishing());

        sub.pause().resume();
        // Pausing and resuming the lesson screen refreshes its rows, which now show the set at
        // 100%.
        assertEquals("100%", text(rows, 1, R.id.ratingValue));
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        // A fully learned set does not open directly; it first asks whether to restart.
        assertNull(shadowOf(sub.get()).getNextStartedActivity());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sub.get().getString(R.string.all_words_learned_text2), shadowOf(again).getMessage().toString());
        yes(again);
        Intent restart = shadowOf(sub.get()).getNextStartedActivity();
        // Unlike the plain open checked earlier, the restart Intent asks the drill to reset the
        // set's statistic.
        assertTrue(restart.getBooleanExtra("reset_statistic", false));
        ActivityController<WordsActivity> restarted = Robolectric.buildActivity(WordsActivity.class, restart).setup();
        int w = wordOf(restarted.get().findViewById(R.id.meaning));
        // Just building the restarted drill has set every stored rating back to 0.
        for (String word : WORDS)
            assertEquals(0, stored(word));
        // a turn of the screen keeps what was learned since the restart
        pick(restarted.get(), WORDS[w]);
        // recreate builds the activity again from the same Intent. The rating stays 1, so the
        // reset is not applied a second time.
        restarted.recreate();
        assertEquals(1, stored(WORDS[w]));
    }

    @Test
    public void wordsListMenuShowsGroupAndStoredRatings() throws Exception {
        ActivityController<SublessonsActivity> sub = openLesson1();
        WordsActivity drill = Robolectric.buildActivity(WordsActivity.class,
                tap(sub.get(), sub.get().findViewById(R.id.list), 1)).setup().get();
        int w = wordOf(drill.findViewById(R.id.meaning));
        // One right pick leaves only word w at rating 1.
        pick(drill, WORDS[w]);

        assertTrue(shadowOf(drill).clickMenuItem(R.id.words_list));
        Intent intent = shadowOf(drill).getNextStartedActivity();
        assertEquals(WordsListActivity.class.getName(), intent.getComponent().getClassName());
        WordsListActivity wl = Robolectric.buildActivity(WordsListActivity.class, intent).setup().get();
        ListView list = wl.findViewById(R.id.list);
        // The list starts with the group header, followed by the four words in order.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Приветствия", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        // Reflection reads the private rating field that each ring was given.
        Field rating = RatingView.class.getDeclaredField("rating");
        rating.setAccessible(true);
        for (int i = 1; i < 5; i++) {
            assertEquals(WORDS[i - 1], text(list, i, R.id.title));
            RatingView ring = list.getAdapter().getView(i, null, list).findViewById(R.id.rating);
            // Only the word picked right shows rating 1; all the others show 0.
            assertEquals(i - 1 == w ? 1 : 0, rating.getInt(ring));
        }
    }

    @Test
    public void wordsListPutsEachGroupHeaderAfterThePreviousWords() {
        // Opens lesson 4, word set 1 directly, without going through the start screen.
        Intent intent = new Intent(Program.getAppContext(), WordsListActivity.class)
                .putExtra("lesson_id", 4).putExtra("subdictionary_id", 1);
        ListView list = Robolectric.buildActivity(WordsListActivity.class, intent).setup().get().findViewById(R.id.list);
        assertEquals(12, list.getAdapter().getCount());
        // Rows 0 to 5 are the first header and its five words. The header for words 6 to 10 comes
        // at row 6, right after them, and rows 7 to 11 hold those five words.
        assertEquals("6–10", ((TextView) list.getAdapter().getView(6, null, list)).getText().toString());
        assertEquals("sechs", text(list, 7, R.id.title));
        assertEquals("zehn", text(list, 11, R.id.title));
    }

    /**
     * Starts from the real start screen, so lesson 1's row goes through Main's lock check and gets
     * its extras there; lesson 1 must be open for this to work.
     */
    private static ActivityController<SublessonsActivity> openLesson1() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent intent = tap(main, main.findViewById(R.id.lessons), 0);
        assertEquals(SublessonsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SublessonsActivity.class, intent).setup();
    }

    private static Intent tap(Activity activity, ListView list, int position) {
        // Passes a freshly built row view; Main's listener uses only the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Takes the next Intent that Robolectric recorded for this activity, or null when none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Taps the option whose text equals word. If no option matches, nothing is tapped.
     */
    private static void pick(WordsActivity drill, String word) {
        ListView options = drill.findViewById(R.id.options);
        for (int i = 0; i < options.getCount(); i++)
            if (word.equals(options.getItemAtPosition(i))) {
                tap(drill, options, i);
                return;
            }
    }

    private static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).<TextView>findViewById(id).getText().toString();
    }

    private static int wordOf(TextView meaning) {
        // Maps the shown meaning back to its word index. An unknown meaning fails the test, with
        // that text as the message.
        int i = Arrays.asList(MEANINGS).indexOf(meaning.getText().toString());
        assertTrue(meaning.getText().toString(), i >= 0);
        return i;
    }

    private static int stored(String text) {
        Dictionary.Word word = new Dictionary.Word();
        word.text = text;
        // Reads the stored rating of a word in lesson 1, set 1, through a Dictionary.Word that has
        // only its text set.
        return Program.getWordRating(1, 1, word);
    }
}
