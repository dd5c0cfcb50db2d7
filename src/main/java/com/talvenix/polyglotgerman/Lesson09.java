/*
 * Activity for lesson 9. It sets its lesson number, then fills the inherited verb, test and
 * dictionary fields from this lesson's XML resources and runs the inherited checks on them.
 */
package com.talvenix.polyglotgerman;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import parsers.DictionaryLoader;
import parsers.TestDataLoader;
import parsers.VerbLoader;
import util.Log;

public class Lesson09 extends BaseLessonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the number is already set while the base class's
        // onCreate runs.
        lessonNumber = 9;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.braladex.polyglotgerman.lite.R.id.menu_help_hint:
                showHint(hint);
                break;
            case com.braladex.polyglotgerman.lite.R.id.menu_help_full:
                openHelp("lesson09_help");
                break;
        }
        // Reached for every item, handled here or not, so the return value always comes from the
        // base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadLessonData() {
        // An exception from any load or check is logged and swallowed. Fields assigned before it
        // stay set, and the later loads and the checks are skipped for this call.
        try {
            Resources res = getResources();
            // Each field is parsed only while still null, so a repeated call keeps data already
            // loaded. Verbs are parsed for the language from Program.getLanguage().
            if (verbs == null)
                verbs = VerbLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson09_verbs), Program.getLanguage());
            if (lessons == null)
                lessons = TestDataLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson09_test_data));
            if (dictionary == null)
                dictionary = DictionaryLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson09_dictionary));
            // Both checks run on every call, after the loads.
            checkDictionary();
            checkHints();
        } catch (Exception e) {
            Log.logError(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
