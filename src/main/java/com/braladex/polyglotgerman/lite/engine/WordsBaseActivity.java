/*
 * Runs a multiple-choice drill over one word set. onCreate reads lesson, set id and title from the
 * intent, loads the set from R.xml.words and takes each learnable word's rating from the subclass,
 * zeroing and saving it when asked. nextWord picks a random word below the top rating and offers
 * its group's words shuffled. onItemClick scores the pick, saves the rating and calls nextWord
 * again, until none is left and a dialog closes the activity. With speakWord set, the shared
 * speech engine is started in onCreate and shut down in onDestroy.
 */
package com.braladex.polyglotgerman.lite.engine;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.data.LessonStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import app.speech.SpeechManager;
import util.ThemeUtils;

/**
 * Word drill over one word set: shows the meaning of a word still to learn and offers the words
 * of its group. A right pick raises the word's rating up to Dictionary.MAX_RATING, a wrong one
 * lowers it; where the ratings are kept is the subclass's part.
 */
public abstract class WordsBaseActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    protected int lessonId;
    protected int subdictionaryId;
    protected String title;
    /**
     * This class only reads it; it must keep one value from onCreate to onDestroy so that the
     * engine's init and shutdown pair up.
     */
    protected boolean speakWord;

    private Dictionary.Subdictionary subdictionary;
    private Dictionary.Word currentWord;
    private TextView meaningView;
    private ArrayAdapter<String> options;
    private final Random random = new Random();

    protected abstract void saveWordRating(Dictionary.Word word);

    protected abstract int getWordRating(Dictionary.Word word);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        lessonId = getIntent().getIntExtra("lesson_id", 0);
        subdictionaryId = getIntent().getIntExtra("subdictionary_id", 0);
        title = getIntent().getStringExtra("title");
        // Only a fresh start resets; an activity recreated from saved state keeps the ratings it
        // has.
        boolean resetStatistic = savedInstanceState == null && getIntent().getBooleanExtra("reset_statistic", false);

        setContentView(R.layout.words_activity);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        meaningView = findViewById(R.id.meaning);
        options = new ArrayAdapter<>(this, R.layout.word_grid_item, R.id.gridItemText);
        ListView optionList = findViewById(R.id.options);
        optionList.setAdapter(options);
        optionList.setOnItemClickListener(this);

        // An id absent from the lesson yields null here, and the loop below needs a non-null set.
        subdictionary = LessonStore.load(this, R.xml.words, lessonId).getSubdictionary(subdictionaryId);
        for (Dictionary.WordGroup group : subdictionary.wordGroups)
            for (Dictionary.Word word : group.words)
                if (!word.isOption) {
                    // Option words are skipped, so their rating stays 0 and is never loaded or
                    // saved.
                    word.rating = getWordRating(word);
                    if (resetStatistic) {
                        word.rating = 0;
                        saveWordRating(word);
                    }
                }
        if (speakWord) {
            // The engine reads the locale when it finishes starting, so it is set before init;
            // init creates the engine only when none exists.
            SpeechManager.locale = Locale.GERMAN;
            SpeechManager.getInstance().init(this);
        }
        nextWord();
    }

    /** Shows a random word still to learn with its group's words, or says that all are learned. */
    private void nextWord() {
        ArrayList<Dictionary.Word> toLearn = new ArrayList<>();
        ArrayList<Dictionary.WordGroup> groups = new ArrayList<>();
        for (Dictionary.WordGroup group : subdictionary.wordGroups)
            for (Dictionary.Word word : group.words)
                if (!word.isOption && word.rating < Dictionary.MAX_RATING) {
                    toLearn.add(word);
                    // groups runs parallel to toLearn, so the same index later gives the picked
                    // word's group.
                    groups.add(group);
                }
        options.clear();
        if (toLearn.isEmpty()) {
            currentWord = null;
            meaningView.setText(null);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.all_words_learned_text)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        int index = random.nextInt(toLearn.size());
        currentWord = toLearn.get(index);
        meaningView.setText(currentWord.description);
        ArrayList<String> words = new ArrayList<>();
        // All the group's words, option words included, become choices; the current word is always
        // among them because it came from this group.
        for (Dictionary.Word word : groups.get(index).words)
            words.add(word.text);
        Collections.shuffle(words, random);
        options.addAll(words);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Matched by text, so another word in the group with the same text also counts as right.
        boolean right = currentWord.text.equals(options.getItem(position));
        // Example: rating 2 and right gives 3, the maximum, so nextWord drops the word from the
        // pool; rating 0 and wrong stays 0.
        currentWord.rating = right ? Math.min(currentWord.rating + 1, Dictionary.MAX_RATING) : Math.max(currentWord.rating - 1, 0);
        saveWordRating(currentWord);
        // No callback is passed; the engine speaks with QUEUE_FLUSH, so a word still being spoken
        // is cut off.
        if (speakWord)
            SpeechManager.getInstance().speak(currentWord.text, null);
        // After a miss the toast shows the right word with its meaning, while nextWord has already
        // moved on.
        if (!right)
            Toast.makeText(this, currentWord.text + " - " + currentWord.description, Toast.LENGTH_LONG).show();
        nextWord();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.words_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Shuts down the shared engine and clears its state, so a later screen that speaks must
        // call init again.
        if (speakWord)
            SpeechManager.getInstance().shutdown();
        super.onDestroy();
    }
}
