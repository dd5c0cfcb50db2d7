/*
 * Lesson 3's screen: it sets its lesson number, answers the hint and help menu items, and loads
 * the lesson's test data and dictionary from XML resources into fields shared with
 * BaseLessonActivity.
 */
package com.talvenix.polyglotgerman;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import parsers.DictionaryLoader;
import parsers.TestDataLoader;
import util.Log;

public class Lesson03 extends BaseLessonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so any code run from there already sees 3.
        lessonNumber = 3;
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case com.braladex.polyglotgerman.lite.R.id.menu_help_hint:
                showHint(hint);
                break;
            case com.braladex.polyglotgerman.lite.R.id.menu_help_full:
                openHelp("lesson03_help");
                break;
        }
        // Every item still reaches the base activity, whether it was handled here or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadLessonData() {
        try {
            Resources res = getResources();
            // These fields are static, so data loaded once is reused until it is set back to null.
            if (lessons == null)
                lessons = TestDataLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson03_test_data));
            if (dictionary == null)
                dictionary = DictionaryLoader.load(res.getXml(com.braladex.polyglotgerman.lite.R.xml.lesson03_dictionary));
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
