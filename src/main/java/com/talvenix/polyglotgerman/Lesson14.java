/*
 * Activity for lesson 14. It sets its lesson number, then fills only the inherited test and
 * dictionary fields from this lesson's XML resources and runs the inherited checks on them.
 */
package com.talvenix.polyglotgerman;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import parsers.DictionaryLoader;
import parsers.TestDataLoader;
import util.Log;

public class Lesson14 extends BaseLessonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the number is already set while the base class's
        // onCreate runs.
        lessonNumber = 14;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.braladex.polyglotgerman.lite.R.id.menu_help_hint:
                showHint(hint);
                break;
            case com.braladex.polyglotgerman.lite.R.id.menu_help_full:
                openHelp("lesson14_help");
                break;
        }
        // Reached for every item, handled here or not, so the return value always comes from the
        // base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadLessonData() {
        // An exception from either load or a check is logged and swallowed, leaving any later
        // field null for this call.
        try {
            Resources res = getResources();
            // Each field is parsed only while still null, so a repeated call keeps data already
            // loaded.
            if (lessons == null)
                lessons = TestDataLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson14_test_data));
            if (dictionary == null)
                dictionary = DictionaryLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson14_dictionary));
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
