/*
 * Application subclass that holds process-wide static state: the application instance, the
 * ProgressStore database, the current user, and a lazily built cache with one LessonStatus per
 * lesson. onCreate stores the instance and then calls initialize, which opens the database and
 * loads the user whose id was saved in private preferences. The static methods depend on that
 * setup having run. Word ratings are read and written straight through the database, keyed by
 * user, lesson, subdictionary and word text. Lesson methods fill the cache on demand, index it by
 * lessonId − 1, update a LessonStatus and write it back, so the cache and the database stay in
 * step.
 */
package com.talvenix.polyglotgerman;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.braladex.polyglotgerman.lite.R;
import com.braladex.polyglotgerman.lite.engine.Dictionary;
import com.braladex.polyglotgerman.lite.grammar.Lang;

import java.util.ArrayList;

import quiz.LessonStatus;
import quiz.User;
import util.Log;

public class Program extends Application {

    /**
     * Sets the size of the cache; lesson ids run from 1 to 16.
     */
    private static final int LESSON_COUNT = 16;

    private static Application app;
    public static ProgressStore database;
    /**
     * A default user stays in place until loadUser finds a stored user.
     */
    static private User currentUser = new User();

    /**
     * Null means the cache has not been built; loadLessons creates and fills it.
     */
    static private ArrayList<LessonStatus> lessonCache = null;

    static void initialize() {
        database = new ProgressStore(getAppContext(), getAppContext().getString(R.string.db_name));
        
        // This is the same preferences file that setCurrentUser writes; user id 1 is used when
        // nothing is saved.
        SharedPreferences settings = getAppContext().getSharedPreferences("com.braladex.polyglotfull_preferences", Context.MODE_PRIVATE);        
        int user_id = settings.getInt("current_user", 1);
        loadUser(user_id);
    }

    public static void saveWordRating(int lessonId, int subdictionaryId, Dictionary.Word word) {
        try {
            database.saveWordRating(getCurrentUser().id, lessonId, subdictionaryId, word.text, word.rating);
        } catch (Exception ex) {
            Log.logError(ex);
        }
    }
    
    public static int getWordRating(int lessonId, int subdictionaryId, Dictionary.Word word) {
        // The method returns 0 when the lookup throws.
        int rating = 0;
        try {
            rating = database.getWordRating(getCurrentUser().id, lessonId, subdictionaryId, word.text);
        } catch (Exception ex) {
            Log.logError(ex);
        }
        return rating;
    }

    public static void addCorrectAnswer(int lessonId) {
        try {
            if (lessonCache == null)
                loadLessons();

            // Ids above the cache size are ignored; an id of 0 or less passes this check, but get
            // then throws and the catch logs it.
            if (lessonCache == null || !(lessonCache.size() >= lessonId)) return;

            LessonStatus lessonProgress = lessonCache.get(lessonId - 1);
            lessonProgress.markLearned();
            database.saveLessonStatus(getCurrentUser().id, lessonId, lessonProgress);

        } catch (Exception ex) {
            Log.logError(ex);
        }
    }

    public static void addWrongAnswer(int lessonId) {
        try {
            if (lessonCache == null)
                loadLessons();

            if (lessonCache != null && lessonCache.size() >= lessonId) {
                LessonStatus lessonProgress = lessonCache.get(lessonId - 1);
                lessonProgress.markRepeated();
                database.saveLessonStatus(getCurrentUser().id, lessonId, lessonProgress);
            }
        } catch (Exception ex) {
            Log.logError(ex);
        }
    }
    
    public static void unlockLesson(int lessonId) {
        try {
            if (lessonCache == null)
                loadLessons();

            if (lessonCache != null && lessonCache.size() >= lessonId) {
                LessonStatus lessonProgress = lessonCache.get(lessonId - 1);
                // Status 1 is the value loadLessons gives to open lessons.
                lessonProgress.status = 1;
                database.saveLessonStatus(getCurrentUser().id, lessonId, lessonProgress);
            }
        } catch (Exception ex) {
            Log.logError(ex);
        }
    }

    static void setCurrentUser(User user) {
        currentUser = user;
        
        //storage current user into prefs
        SharedPreferences settings = getAppContext().getSharedPreferences("com.braladex.polyglotfull_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("current_user", currentUser.id);
        // commit writes synchronously, so the id is on disk before the call returns.
        editor.commit();
    }
    
    public static User getCurrentUser() {
        return currentUser;
    }
    
    public static Lang getLanguage() {
    	Lang lang;
    	
        String current = getAppContext().getString(R.string.locale);
        // Any locale value other than "ru" falls back to English.
        switch (current) {
            case "ru":
                lang = Lang.ru;
                break;
            default:
                lang = Lang.en;
                break;
        }
        return lang;
    }

    public static void loadLessons() {
        try {
            // Placeholders are created once so that set can fill each index; every later call
            // rereads all lessons from the database.
            if (lessonCache == null) {
                lessonCache = new ArrayList<>();
                for(int i = 1; i<=LESSON_COUNT; i++)
                    lessonCache.add(new LessonStatus());
            }
            // прочесть БД и открыть по необходимости первый нерешанный урок
            LessonStatus last = null;
            for (int lesson_id=1; lesson_id<=LESSON_COUNT; lesson_id ++) {
                LessonStatus progress = database.getLessonStatus(getCurrentUser().id, lesson_id);

                if (lesson_id == 1)
                    progress.status = 1;
                
                if (last != null && progress.status == 0) {
                    // A closed lesson opens when the one before it is rated at least 4.5 or it
                    // already has a rating above 0; for example, lesson 1 at 4.6 opens lesson 2,
                    // and the change is saved.
                    if (last.getRating() >= 4.5f || progress.getRating() > 0) { // сделан лучше 4.5 звезд
                        progress.status = 1;
                        database.saveLessonStatus(getCurrentUser().id, lesson_id, progress);
                    }
                    // In debug mode, closed lessons are opened only in the cache, without being
                    // saved.
                    if (AppFlags.debug)
                        progress.status = 1; // Отладочный код - все уроки открыты
                }

                lessonCache.set(lesson_id-1, progress);
                // The next lesson is compared against this status as it was just updated, so
                // unlocking can cascade down the list.
                last = progress;
            }
        } catch (Exception ex) {
            Log.logError(ex);
        }
    }
    
    public static byte[] getStatistic(int lessonId) {

        if (lessonCache == null)
            loadLessons();

        // Ids past the cache size return null instead of bytes.
        if (lessonCache == null || !(lessonCache.size() >= lessonId)) return null;

        return lessonCache.get(lessonId - 1).getRatingBytes();
    }

    public static float getRating(int lessonId) {
        if (lessonCache == null)
            loadLessons();

        if (lessonCache == null || !(lessonCache.size() >= lessonId)) return 0;

        return lessonCache.get(lessonId - 1).getRating();

    }

    public static int getLessonState(int lessonId) {
        if (lessonCache == null)
            loadLessons();

        if (lessonCache == null || !(lessonCache.size() >= lessonId)) return 0;

        return lessonCache.get(lessonId - 1).status;
    }

    @Override
    public void onCreate() {
        // The instance is stored before initialize, because getAppContext reads it.
        app = this;
        AppFlags.init(this);
        super.onCreate();

        initialize();
    }

    private static void loadUser(int user_id) {
        // The guest defaults are written into the existing User object, so they remain if no
        // stored user is found for the id.
        currentUser.id = 1;
        currentUser.name = getLanguage() == Lang.ru ? "Гость" : "Guest";
        //load current user
        User user = database.getUserById(user_id);
        // setCurrentUser also writes the found user's id back to preferences.
        if (user != null)
            setCurrentUser(user);
    }

    public static Context getAppContext() {
        return app.getApplicationContext();
    }
}
