package quiz;

import android.text.TextUtils;

import com.braladex.polyglotgerman.lite.grammar.Lang;

import java.util.ArrayList;

/** One part of a lesson's test data: its phrases in order. */
public class Lesson {
    public final ArrayList<Phrase> phrases = new ArrayList<>();

    /** True when the part has phrases and each of them has a text in lang. */
    public boolean isAvailable(Lang lang) {
        for (Phrase phrase : phrases)
            if (TextUtils.isEmpty(phrase.getText(lang)))
                return false;
        return !phrases.isEmpty();
    }
}
