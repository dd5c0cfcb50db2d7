/*
 * Robolectric tests of the lesson-1 quiz, opened through the start screen and the sub-lesson list
 * as a user opens it. Answers are built by tapping words in two grids. The expected words come
 * from tokenizing the phrase's German text, and the fields track which word group each grid shows,
 * so tap finds the grid and cell for the next word. Tests set stored preferences before the lesson
 * opens, advance the main looper to run delayed steps, and drive speech through the shadow engine
 * and recognizer results. They check the result shown, the stored answer history and rating,
 * dialogs, and the move to the next phrase or part.
 */
package com.talvenix.polyglotgerman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.engine.LessonLexer;
import com.braladex.polyglotgerman.lite.grammar.Lang;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import quiz.Lesson;
import quiz.LessonStatus;

/** The lesson quiz, reached from Main as the user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * Controller of the open quiz, kept so a test can recreate the screen.
     */
    private ActivityController<Lesson01> lesson;
    /**
     * The quiz screen itself, replaced after a recreate.
     */
    private BaseLessonActivity quiz;
    /** index of the answer's word group each grid shows; the next group goes to the grid just tapped */
    private int leftGroup, rightGroup, nextGroup;
    /**
     * Set once any right word is found past the first cell of its grid, showing that the right
     * word is not always first.
     */
    private boolean rightWordNotFirst;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
    }

    private static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Main -> lesson 1 -> its row 0, the way the user opens a lesson quiz. */
    private void openLesson() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView lessons = main.findViewById(R.id.lessons);
        // A null view is enough for performItemClick here; position 0 is lesson 1, and each
        // recorded Intent is replayed into the next screen.
        lessons.performItemClick(null, 0, 0);
        Intent sublessons = shadowOf(main).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(com.braladex.polyglotgerman.lite.SublessonsActivity.class, sublessons).setup().get();
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Intent lesson = shadowOf(menu).getNextStartedActivity();
        assertEquals(Lesson01.class.getName(), lesson.getComponent().getClassName());
        this.lesson = Robolectric.buildActivity(Lesson01.class, lesson).setup();
        quiz = this.lesson.get();
    }

    /**
     * At the start of each phrase the left grid shows group 0 and the right grid group 1, and
     * group 2 comes next.
     */
    private void newPhrase() {
        leftGroup = 0;
        rightGroup = 1;
        nextGroup = 2;
    }

    private ArrayList<String> expectedWords() throws Exception {
        ArrayList<String> words = new ArrayList<>();
        // Tokenizing the current phrase's German text gives the answer's words in order, one per
        // group.
        for (LessonLexer.Token token : new LessonLexer().tokenize(BaseLessonActivity.currentPhrase.getText(Lang.de)))
            words.add(token.text);
        return words;
    }

    /** Taps, in the grid that offers it, the word of the answer's next group, or another word there. */
    private String tap(String word, boolean right, int index) {
        // The left grid is used when it shows the wanted group, and the right one otherwise.
        boolean left = leftGroup == index;
        GridView grid = quiz.findViewById(left ? R.id.wordsGrid1 : R.id.wordsGrid2);
        int position = -1;
        // Keeps the last cell equal to the word when right is true, or the last cell that differs
        // from it when false; if none is found the assertion fails.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (word.equals(grid.getAdapter().getItem(i)) == right)
                position = i;
        assertTrue(word + " offered", position >= 0);
        rightWordNotFirst |= right && position > 0;
        String tapped = (String) grid.getAdapter().getItem(position);
        grid.performItemClick(null, position, 0);
        // The tapped grid takes the next group: tapping word 0 on the left gives left group 2,
        // then tapping word 1 on the right gives right group 3.
        if (left)
            leftGroup = nextGroup++;
        else
            rightGroup = nextGroup++;
        return tapped;
    }

    /** Answers a new phrase, right or with a wrong first word. */
    private void answer(boolean right) throws Exception {
        newPhrase();
        ArrayList<String> words = expectedWords();
        // Only the first word can be wrong: i > 0 makes every later tap right, so a wrong answer
        // differs from the right one in its first word alone.
        for (int i = 0; i < words.size(); i++)
            tap(words.get(i), right || i > 0, i);
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    /** Taps the input before the first word and answers the recogniser's request with these variants. */
    private Intent voiceAnswer(String... variants) {
        quiz.findViewById(R.id.foreignText).performClick();
        // The tap starts the recognizer for a result; the shadow records that request, and
        // receiveResult hands the variants back to the quiz as the recognizer would.
        Intent ask = shadowOf(quiz).getNextStartedActivityForResult().intent;
        shadowOf(quiz).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(variants))));
        return ask;
    }

    private void idle() {
        // Two seconds of main-looper time run the quiz's delayed steps, such as moving on to the
        // next phrase.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    @Test
    public void buildsCheckedSentenceAndMovesOn() throws Exception {
        openLesson();
        // The quiz shows the phrase's Russian text for the user to translate.
        String phrase = BaseLessonActivity.currentPhrase.getText(Lang.ru);
        assertEquals(phrase, text(R.id.nativeText));
        ArrayList<String> words = expectedWords();

        // undo by tapping the input, then build the right sentence
        newPhrase();
        tap(words.get(0), true, 0);
        // Tapping the filled input removes the chosen word and leaves the input empty.
        quiz.findViewById(R.id.foreignText).performClick();
        assertEquals("", text(R.id.foreignText));
        answer(true);

        assertEquals(View.VISIBLE, quiz.findViewById(R.id.okText).getVisibility());
        assertTrue(Arrays.asList(quiz.getResources().getStringArray(R.array.okStrings)).contains(text(R.id.okText)));
        byte[] statistic = Program.getStatistic(1);
        assertEquals(LessonStatus.GOOD, statistic[statistic.length - 1]);
        // One correct answer in a window of 20 rates 0.25.
        assertEquals(0.25f, Program.getRating(1), 0.001f);

        // spoken answer (speak_sentence is on by default), then the next phrase
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Success is reported by hand so speech can go ahead; the spoken text starts with the
        // answer's first word.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith(words.get(0)));
        idle();
        assertNotEquals(phrase, text(R.id.nativeText));
        // Once the quiz moves on, the phrase just answered is shown as context.
        assertEquals(phrase, text(R.id.nativeTextContext));

        // an answer cut off by a later speech ends in onStop, and moves on too
        phrase = text(R.id.nativeText);
        answer(true);
        UtteranceProgressListener speech = shadowOf(tts).getUtteranceProgressListener();
        // The quiz's own listener is kept, and this replacement turns each start into an
        // interrupted stop passed to it, as when a later speech cuts the answer off.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                speech.onStop(utteranceId, true);
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        idle();
        assertNotEquals(phrase, text(R.id.nativeText));
    }

    @Test
    public void wrongAnswerShowsTheDiffAndCounts() throws Exception {
        openLesson();
        ArrayList<String> words = expectedWords();
        answer(false);

        assertEquals(View.VISIBLE, quiz.findViewById(R.id.rightText).getVisibility());
        Spanned correct = (Spanned) ((TextView) quiz.findViewById(R.id.rightText)).getText();
        ForegroundColorSpan[] green = correct.getSpans(0, correct.length(), ForegroundColorSpan.class);
        // The first span in the right sentence covers its first word, the one answered wrong.
        assertEquals(words.get(0), correct.subSequence(correct.getSpanStart(green[0]), correct.getSpanEnd(green[0])).toString());
        Spanned user = (Spanned) ((TextView) quiz.findViewById(R.id.foreignText)).getText();
        // 0xffcc0000 is an opaque ARGB red, marking the wrong word in the user's answer.
        assertEquals(0xffcc0000, user.getSpans(0, user.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // The newest answer is stored in the last slot of the history.
        assertEquals(LessonStatus.BAD, Program.getStatistic(1)[LessonStatus.STAT_SIZE - 1]);

        // the counters of the action bar's rating view
        RoboMenu menu = new RoboMenu(quiz);
        // The rating view is built in onCreateOptionsMenu, so a menu is made to read its counters:
        // one bad answer and no good one yet.
        quiz.onCreateOptionsMenu(menu);
        View rating = menu.findItem(R.id.statistic).getActionView();
        assertEquals("1", ((TextView) rating.findViewById(R.id.bad)).getText().toString());
        assertEquals("0", ((TextView) rating.findViewById(R.id.good)).getText().toString());

        // a turn of the screen keeps the result; a tap on the screen starts the next phrase
        quiz = lesson.recreate().get();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.rightText).getVisibility());
        quiz.findViewById(R.id.mainLayout).performClick();
        assertEquals(View.GONE, quiz.findViewById(R.id.rightText).getVisibility());
    }

    @Test
    public void backUndoesAWordAndAsksBeforeLeaving() throws Exception {
        openLesson();
        newPhrase();
        tap(expectedWords().get(0), true, 0);
        // With one word chosen, back removes it and the quiz stays open.
        quiz.onBackPressed();
        assertEquals("", text(R.id.foreignText));
        assertTrue(!quiz.isFinishing());

        // With nothing left to undo, back asks before leaving.
        quiz.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(quiz.getString(R.string.on_exit_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void partEndMovesToAnotherPart() throws Exception {
        // Turns off spoken answers before the lesson opens.
        settings().putBoolean("speak_sentence", false).commit();
        openLesson();
        Lesson first = BaseLessonActivity.currentLesson;
        // Answering as many phrases as the first part holds must end it; each pass first checks
        // that the part has not changed yet.
        for (int i = 0; i < first.phrases.size(); i++) {
            assertEquals(first, BaseLessonActivity.currentLesson);
            answer(true);
            idle();
        }
        assertNotSame(first, BaseLessonActivity.currentLesson);
        assertTrue("the right word is not always the first cell", rightWordNotFirst);
        // The new part is entered at index 0.
        assertEquals(0, BaseLessonActivity.lessonIndex);
    }

    @Test
    public void ratingOfFourAndAHalfUnlocksTheNextLesson() throws Exception {
        settings().putBoolean("speak_sentence", false).commit();
        openLesson();
        // The 17 stored correct answers plus the one answered below make 18 of 20, that is 4.5.
        for (int i = 0; i < 17; i++)
            Program.addCorrectAnswer(1);
        assertEquals(0, Program.getLessonState(2));
        answer(true);

        assertEquals(4.5f, Program.getRating(1), 0.001f);
        assertEquals(1, Program.getLessonState(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(quiz.getString(R.string.lesson_unlocked_text), shadowOf(dialog).getMessage().toString());
        // The neutral button shares the news: the started Intent carries the share Intent in
        // EXTRA_INTENT, as a chooser does, with text ending in the unlock message for lesson 2.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent sent = shadowOf(quiz).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(quiz.getString(R.string.lesson_unlocked_share_text, 2)));

        // once open, a good answer brings no second dialog; yes closes the lesson
        ShadowAlertDialog.reset();
        idle();
        answer(true);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The earlier dialog's positive button still works and ends the quiz.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void withoutAutoCheckAndAutoNextTapsCheckAndMoveOn() throws Exception {
        // Turns off both automatic checking and the automatic move to the next phrase.
        settings().putBoolean("autoCheckTestResult", false).putBoolean("autoSwitchToNextTest", false).commit();
        openLesson();
        String phrase = text(R.id.nativeText);
        answer(true);
        // With auto-check off the finished answer waits: the hint offers cancel, and no result
        // shows until the screen is tapped.
        assertEquals(quiz.getString(R.string.screen_hint_cancel), text(R.id.hintText));
        assertEquals(View.GONE, quiz.findViewById(R.id.okText).getVisibility());
        quiz.findViewById(R.id.mainLayout).performClick();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.okText).getVisibility());
        assertEquals(quiz.getString(R.string.screen_hint_next), text(R.id.hintText));
        // With auto-next off, idle time alone does not change the phrase; the next tap does.
        idle();
        assertEquals(phrase, text(R.id.nativeText));
        quiz.findViewById(R.id.mainLayout).performClick();
        assertNotEquals(phrase, text(R.id.nativeText));
    }

    @Test
    public void voiceAnswerWaitsForATapAndSpeaksWords() throws Exception {
        settings().putBoolean("speak_word", true).commit();
        openLesson();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // an answer with no words is wrong, and shows the whole right sentence
        voiceAnswer("?");
        // The tap checks the recognized answer.
        quiz.findViewById(R.id.mainLayout).performClick();
        assertTrue(text(R.id.rightText).startsWith(expectedWords().get(0)));
        quiz.findViewById(R.id.mainLayout).performClick();

        // The spoken variant is the right sentence in lower case, using German case rules.
        String said = String.join(" ", expectedWords()).toLowerCase(Locale.GERMAN);
        // Of two variants the first is wrong and the second matches, and the answer is accepted.
        Intent ask = voiceAnswer("quatsch", said);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // The recognizer is asked for German as spoken in Germany.
        assertEquals("de-DE", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(quiz.getString(R.string.screen_hint_cancel), text(R.id.hintText));
        quiz.findViewById(R.id.mainLayout).performClick();
        assertEquals(View.VISIBLE, quiz.findViewById(R.id.okText).getVisibility());

        // speak_word: each chosen word is spoken
        idle();
        // A new phrase has started, so the grid groups go back to their starting values.
        newPhrase();
        String word = tap(expectedWords().get(0), true, 0);
        assertEquals(word, shadowOf(tts).getLastSpokenText());
    }
}
