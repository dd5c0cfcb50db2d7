/*
 * Keeps per-user learning progress in an SQLite database with three tables: Users; LessonInfo, one
 * row per user and lesson with status, counts and a rating blob; and WordStat, one row per user,
 * lesson, subdictionary and word. Reads create a missing row with zero values, while saves only
 * update, so getLessonStatus or getWordRating must run for a key before its save has any effect.
 * DatabaseHelper creates the schema at version 2 with a guest user, and adds WordStat when a
 * version 1 database is upgraded.
 */
package com.talvenix.polyglotgerman;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braladex.polyglotgerman.lite.R;

import java.util.ArrayList;

import quiz.LessonStatus;
import quiz.User;

public class ProgressStore {
    private DatabaseHelper helper;

    ProgressStore(Context context, String dbName) {
        helper = new DatabaseHelper(context, dbName);
    }

    /**
     * Returns the new user with the row id from insert, or null when insert reports -1; Name has
     * no unique constraint, so duplicate names are stored.
     */
    User insertUser(String userName) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues newData = new ContentValues();
        newData.put("Name", userName);
        long userID = db.insert("Users", null, newData);
        if (userID == -1)
            return null;
        User user = new User();
        user.id = (int) userID;
        user.name = userName;
        return user;
    }

    /**
     * Removes only the Users row; the user's LessonInfo and WordStat rows stay in place.
     */
    void deleteUser(int userID) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("Users", "Id = ?", new String[] {Integer.toString(userID)});
    }

    /**
     * Loads the stored row into a new LessonStatus. When none exists, it inserts a zero row built
     * from the fresh object's rating bytes and returns that object with its default id. The
     * database is opened writable because of this insert.
     */
    LessonStatus getLessonStatus(int userID, int lessonID) throws Exception {
        LessonStatus status = new LessonStatus();
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("LessonInfo", null, "UserId = ? and LessonId = ?", new String[]{Integer.toString(userID), Integer.toString(lessonID)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                status.id = c.getInt(c.getColumnIndex("Id"));
                status.status = c.getInt(c.getColumnIndex("Status"));
                status.totalGood = c.getInt(c.getColumnIndex("TotalGood"));
                status.totalBad = c.getInt(c.getColumnIndex("TotalBad"));
                status.ratingSummary = c.getDouble(c.getColumnIndex("RatingSummary"));
                status.setRatingBytes(c.getBlob(c.getColumnIndex("Rating")));
            } else {
                ContentValues newData = new ContentValues();
                newData.put("UserId", userID);
                newData.put("LessonId", lessonID);
                newData.put("Status", 0);
                newData.put("TotalGood", 0);
                newData.put("TotalBad", 0);
                newData.put("RatingSummary", 0.0);
                newData.put("Rating", status.getRatingBytes());
                db.insert("LessonInfo", null, newData);
            }
        } finally {
            c.close();
        }
        return status;
    }

    /**
     * Returns null when no user has this id.
     */
    User getUserById(int userID) {
        User user = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("Users", null, "Id = ?", new String[] {Integer.toString(userID)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                user = new User();
                user.id = c.getInt(c.getColumnIndex("Id"));
                user.name = c.getString(c.getColumnIndex("Name"));
            }
        } finally {
            c.close();
        }
        return user;
    }

    /**
     * The name must match exactly; when several users share it, the first row the cursor returns
     * is used.
     */
    User getUserByName(String userName) {
        User user = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("Users", null, "Name = ?", new String[] {userName}, null, null, null);
        try {
            if (c.moveToFirst()) {
                user = new User();
                user.id = c.getInt(c.getColumnIndex("Id"));
                user.name = c.getString(c.getColumnIndex("Name"));
            }
        } finally {
            c.close();
        }
        return user;
    }


    /**
     * Returns null rather than an empty list when the table has no rows; the cursor is closed in
     * both cases.
     */
    ArrayList<User> getAllUsers() {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("Users", null, null, null, null, null, null);
        ArrayList<User> list = new ArrayList<>();
        try {
            if (!c.moveToFirst())
                return null;
            do {
                User user = new User();
                user.id = c.getInt(c.getColumnIndex("Id"));
                user.name = c.getString(c.getColumnIndex("Name"));
                list.add(user);
            } while (c.moveToNext());
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Updates only an existing row: LessonId appears in the where clause but is not written, and
     * nothing is saved when the row does not exist yet.
     */
    void saveLessonStatus(int userID, int lessonID, LessonStatus status) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues newData = new ContentValues();
        newData.put("UserId", userID);
        newData.put("Status", status.status);
        newData.put("TotalGood", status.totalGood);
        newData.put("TotalBad", status.totalBad);
        newData.put("RatingSummary", status.ratingSummary);
        newData.put("Rating", status.getRatingBytes());
        db.update("LessonInfo", newData, "UserId = ? and LessonId = ?", new String[]{Integer.toString(userID), Integer.toString(lessonID)});
    }

    /**
     * Returns the stored rating, or inserts a rating-0 row and returns 0, so saveWordRating later
     * has a row to update.
     */
    int getWordRating(int userID, int lessonID, int subdictionaryId, String word) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor c = db.query("WordStat", new String[] { "Rating" }, "UserId=? and LessonId=? and SubdictionaryId=? and Word=?",
                new String[] { Integer.toString(userID), Integer.toString(lessonID), Integer.toString(subdictionaryId), word }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            ContentValues newData = new ContentValues();
            newData.put("UserId", userID);
            newData.put("LessonId", lessonID);
            newData.put("SubdictionaryId", subdictionaryId);
            newData.put("Word", word);
            newData.put("Rating", 0);
            db.insert("WordStat", null, newData);
        } finally {
            c.close();
        }
        return 0;
    }


    /**
     * Update-only: has no effect for a word that getWordRating has never read.
     */
    public void saveWordRating(int userID, int lessonID, int subdictionaryId, String word, int rating) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues newData = new ContentValues();
        newData.put("Rating", rating);
        db.update("WordStat", newData, "UserId=? and LessonId=? and SubdictionaryId=? and Word=?",
                new String[] { Integer.toString(userID), Integer.toString(lessonID), Integer.toString(subdictionaryId), word });
    }

    class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name) {
            // Version 2: a new database gets all three tables from onCreate, and an older one gets
            // WordStat through onUpgrade.
            super(context, name, null, 2);
        }

        /**
         * "if not exists" lets this run from both onCreate and onUpgrade; the index covers the
         * four-column lookup used by getWordRating and saveWordRating.
         */
        private void createWordStatTable(SQLiteDatabase db) {
            db.execSQL("create table if not exists WordStat ("
                + "Id integer primary key autoincrement,"
                + "UserId integer,"
                + "LessonId integer,"
                + "SubdictionaryId integer,"
                + "Word text,"
                + "Rating integer);");
            db.execSQL("create index if not exists WordStatIndex on WordStat(UserId, LessonId, SubdictionaryId, Word);");
        }

        /**
         * Seeds Users with a guest row named by the localized guest string, so a new database
         * starts with user id 1.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table Users ("
                    + "Id integer primary key autoincrement,"
                    + "Name text);");
            ContentValues guest = new ContentValues();
            guest.put("Name", Program.getAppContext().getString(R.string.guest));
            db.insert("Users", null, guest);

            db.execSQL("create table LessonInfo ("
                    + "Id integer primary key autoincrement,"
                    + "UserId integer,"
                    + "LessonId integer,"
                    + "Status integer,"
                    + "TotalGood integer,"
                    + "TotalBad integer,"
                    + "RatingSummary double,"
                    + "Rating blob);");

            createWordStatTable(db);
        }

        /**
         * Only the step from version 1 exists; data already in Users and LessonInfo is kept.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2)
                createWordStatTable(db);
        }
    }
}
