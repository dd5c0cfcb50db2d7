package app.diff;

import java.util.Locale;

/** Compares recognised speech with the expected answer, ignoring case, punctuation and spacing. */
public final class WordMatcher {

    public static boolean matchesPhrase(String phrase, String expected) {
        return normalize(phrase).equals(normalize(expected));
    }

    public static boolean matchesWord(String word, String expected) {
        return normalize(word).equals(normalize(expected));
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.GERMAN).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
