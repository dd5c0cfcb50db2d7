/*
 * Builds a sentence from word strings, inserting spaces between words but not before a period,
 * question mark or comma, and capitalising the first letter when the text is read out. Form is a
 * sentence kind chosen at random or by ordinal.
 */
package com.braladex.polyglotgerman.lite.grammar;

import java.util.ArrayList;
import java.util.Random;

public class Sentence {
    private StringBuilder text = new StringBuilder();

    public enum Form {
        Negative,
        Positive,
        Question;

        private static Random random = new Random();

        public static Form Random() {
            return values()[random.nextInt(values().length)];
        }

        /**
         * code is the ordinal: 0 Negative, 1 Positive, 2 Question. Any other value throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Form lookup(int code) {
            return values()[code];
        }
    }

    public Sentence append(String s) {
        if (s == null || s.length() == 0)
            return this;

        // e.g. appending ich, gehe and ? gives "ich gehe?"; null or empty strings are ignored.
        if (text.length() > 0 && !s.equals(".") && !s.equals("?") && !s.equals(","))
            text.append(' ');
        text.append(s);

        return this;
    }

    public Sentence appendAll(ArrayList<String> words) {
        for (String s : words)
            append(s);
        return this;
    }

    /**
     * Capitalises the text and appends lastChar unless it already ends in . ? or !, e.g. ich gehe
     * with '.' becomes "Ich gehe.". For empty text lastIndexOf returns -1, which equals len - 1,
     * so nothing is appended. The builder itself changes, so repeated calls see the added
     * character.
     */
    public String finish(char lastChar) {

        int len = text.length();
        if (len > 0)
            text.setCharAt(0, Character.toUpperCase(text.charAt(0)));

        if (text.lastIndexOf(".") != len - 1 && text.lastIndexOf("?") != len - 1 && text.lastIndexOf("!") != len - 1)
            text.append(lastChar);

        return text.toString();
    }

    @Override
    public String toString() {
        if (text.length() > 0)
            text.setCharAt(0, Character.toUpperCase(text.charAt(0)));
        return text.toString();
    }
}
