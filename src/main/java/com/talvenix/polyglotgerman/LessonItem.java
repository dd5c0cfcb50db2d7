package com.talvenix.polyglotgerman;

/** A row of the lesson list. */
class LessonItem {
    final String title;
    final String description;

    LessonItem(String title, String description) {
        this.title = title;
        this.description = description;
    }
}
