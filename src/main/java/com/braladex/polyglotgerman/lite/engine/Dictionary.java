package com.braladex.polyglotgerman.lite.engine;

import java.util.ArrayList;
import java.util.List;

/** The word sets of one lesson (res/xml/words.xml), each in groups of words with their meanings. */
public class Dictionary {
    /** A word is learned at this rating. */
    public static final int MAX_RATING = 3;

    public final List<Subdictionary> subdictionaries = new ArrayList<>();

    /** Null when the lesson has no word set with this id. */
    public Subdictionary getSubdictionary(int id) {
        for (Subdictionary subdictionary : subdictionaries)
            if (subdictionary.id == id)
                return subdictionary;
        return null;
    }

    public static class Subdictionary {
        public int id;
        public String title;
        public String description;
        public final List<WordGroup> wordGroups = new ArrayList<>();

        public boolean hasWordsToLearn() {
            for (WordGroup group : wordGroups)
                for (Word word : group.words)
                    if (!word.isOption && word.rating < MAX_RATING)
                        return true;
            return false;
        }

        /** Percent of the rating points that the words to learn can reach. */
        public float getProgress() {
            int points = 0, words = 0;
            for (WordGroup group : wordGroups)
                for (Word word : group.words)
                    if (!word.isOption) {
                        points += Math.min(word.rating, MAX_RATING);
                        words++;
                    }
            return words == 0 ? 0 : 100f * points / (words * MAX_RATING);
        }
    }

    public static class WordGroup {
        public String title;
        public final List<Word> words = new ArrayList<>();
    }

    /** An option word is offered as a wrong choice only and is never learned. */
    public static class Word {
        public String text;
        public String description;
        public int rating;
        public boolean isOption;
    }
}
