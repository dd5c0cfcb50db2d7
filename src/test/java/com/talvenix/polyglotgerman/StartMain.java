/*
 * Launches Main and walks its view tree depth-first, collecting the text of every visible
 * TextView, one per line, and prints it. The only check is that some text came out.
 */
package com.talvenix.polyglotgerman;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.polyglotgerman.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches Main as the launcher does and prints the texts of its first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void start() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        StringBuilder screen = new StringBuilder();
        print(main.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertTrue(screen.length() > 0);
    }

    private static void print(View view, StringBuilder out) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(view.getId() == R.id.ratingValue ? "  " : "\n");
        if (view instanceof ListView) {
            // every row of the list, also those below the fold
            ListView list = (ListView) view;
            // Each row is built from the adapter with a null convertView, including rows never
            // laid out. The else-if keeps the ListView's attached children from being printed a
            // second time.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), out);
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), out);
    }
}
