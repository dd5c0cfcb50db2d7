package quiz;

import com.braladex.polyglotgerman.lite.grammar.Lang;

import java.util.HashMap;

/** One test phrase: its text in each language and its tags (verb, hint), as the test data gives them. */
public class Phrase {
    private final HashMap<String, String> attributes = new HashMap<>();

    public Phrase(HashMap<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public String getText(Lang lang) {
        return attributes.get(lang.name());
    }

    /** Null when the phrase has no such tag. */
    public String getTag(String name) {
        return attributes.get(name);
    }
}
