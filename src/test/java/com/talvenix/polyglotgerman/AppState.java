package com.talvenix.polyglotgerman;

import java.lang.reflect.Field;

import app.speech.SpeechManager;

/**
 * Robolectric keeps static fields from test to test, where the app's process would start anew:
 * this clears the app's process-wide state, so a test starts as the app does on a fresh install.
 */
public final class AppState {
    public static void reset() throws Exception {
        Field lessonCache = Program.class.getDeclaredField("lessonCache");
        lessonCache.setAccessible(true);
        lessonCache.set(null, null);
        SpeechManager.getInstance().shutdown();
        // what BaseLessonActivity.onDestroy clears
        BaseLessonActivity.lessons = null;
        BaseLessonActivity.lessonIndex = 0;
        BaseLessonActivity.currentPhrase = null;
        BaseLessonActivity.currentLesson = null;
        BaseLessonActivity.dictionary = null;
    }
}
