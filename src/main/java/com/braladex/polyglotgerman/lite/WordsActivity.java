/*
 * Thin subclass of WordsBaseActivity that stores word ratings through Program, keyed by the lesson
 * id and subdictionary id. It reads the speech option from preferences before the base setup runs.
 * It also opens WordsListActivity for the same subdictionary from a menu item.
 */
package com.braladex.polyglotgerman.lite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.braladex.polyglotgerman.lite.engine.Dictionary;
import com.braladex.polyglotgerman.lite.engine.WordsBaseActivity;
import com.talvenix.polyglotgerman.Program;

/**
 * Словарик по заданному словарю. Только оболочка. Все работает в WordsBaseActivity
 */

public class WordsActivity extends WordsBaseActivity {

    @Override
    protected void saveWordRating(Dictionary.Word word) {
        // Saved under Program's current user, together with the lesson and subdictionary ids.
        Program.saveWordRating(lessonId, subdictionaryId, word);
    }

    @Override
    protected int getWordRating(Dictionary.Word word) {
        return Program.getWordRating(lessonId, subdictionaryId, word);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Assigned before super.onCreate, so the value is already set when the base class's
        // onCreate runs; it defaults to false when the preference is missing.
        speakWord = preferences.getBoolean("speak_word_in_words", false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.words_list) {
            // open word list
            Intent listActivity = new Intent(this, WordsListActivity.class);
            // These are the three extras WordsListActivity reads back by the same keys.
            listActivity.putExtra("lesson_id", lessonId);
            listActivity.putExtra("title", title);
            listActivity.putExtra("subdictionary_id", subdictionaryId);
            startActivity(listActivity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
