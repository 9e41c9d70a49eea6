/*
 * Opens a per-user SQLite file that caches course data, shared by every subclass through static
 * helper and database fields. The first construction builds the helper, placing the file under
 * FileUtils' "db" directory when external storage is available and in the app's default database
 * location otherwise, with the current user id in the name. getDatabase lazily reopens a writable
 * connection, and reset drops both static fields so the next access builds a fresh helper and
 * reads the user id again.
 */
package com.evtenia.dingdinglaoshi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.utils.FileUtils;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.UserPrefs;

public class CourseDatabaseManager {
    public static final String TAG = CourseDatabaseManager.class.getName();

    /**
     * Static so all DAOs on this file share one helper and one connection; the user id in the path
     * stays fixed until reset clears it.
     */
    private static CourseDatabaseHelper helper;
    private static SQLiteDatabase database;

    public CourseDatabaseManager() {
        // Version 2 is passed to the helper; since onUpgrade does nothing, raising it runs no
        // migration on an existing file.
        final int version = 2;
        initHelper(MyApplication.appContext, version);
    }

    private void initHelper(Context context, int databaseVersion) {
        if (helper == null) {
            if (FileUtils.isSdcardAvailable()) {
                String path = FileUtils.getDirectory("db") + "_" + UserPrefs.getInstance().getUserId() + "_course.db";
                helper = new CourseDatabaseHelper(context, path, null, databaseVersion);
            } else {
                helper = new CourseDatabaseHelper(context, databaseVersion);
            }
        }
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * Closes the helper and then drops the static connection so the next getDatabase reopens it;
     * failures are printed only when logging is enabled.
     */
    public void closeDatabase() {
        try {
            if(helper != null)
                helper.close();

            releaseDatabase();
        } catch (Exception e) {
            if(Logger.enabled) {
                if(e != null) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openDatabase(boolean isReadonly) {
        if (database == null) {
            if (helper == null) {
                final int version = 2;
                initHelper(MyApplication.appContext, version);
            }
            if (isReadonly) {
                database = helper.getReadableDatabase();
            } else {
                database = helper.getWritableDatabase();
            }
        }
    }

    private void releaseDatabase(){
        if(database != null){
            database.close();
            database = null;
        }
    }

    /**
     * Always requests a writable connection, reopening it through the helper if a close or reset
     * left it null.
     */
    protected final SQLiteDatabase getDatabase() {
        openDatabase(false);
        return database;
    }

    protected void reset() {
        closeDatabase();
        releaseDatabase();
        // Clearing the helper makes the next access rebuild the file path, so a changed user id
        // gets its own database file.
        helper = null;
    }

    static class CourseDatabaseHelper extends SQLiteOpenHelper {
        public CourseDatabaseHelper(Context context, int version) {
            this(context, "_" + UserPrefs.getInstance().getUserId() + "_course.db", null, version);
        }

        public CourseDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }


        /**
         * Runs only when the database file is first created; IF NOT EXISTS in each statement keeps
         * a rerun from failing on existing tables.
         */
        private void createTables(SQLiteDatabase db) {
            createTable(db, "course_cache");
            createBigCourseTable(db);
        }

        private void createTable(SQLiteDatabase db, String tableName) {
            // parent_id ties a lesson row to its course id, and state holds the integer status
            // that CourseOutlineDao filters and updates.
            final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " + "lesson_id TEXT, name TEXT, time TEXT, url TEXT, " +
                    "save_path TEXT, introduce TEXT, state INTEGER, length INTEGER, parent_id INTEGER, drawing_id TEXT " +
                    ")";
            Logger.logVerbose(TAG + ":" + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }

        private void createBigCourseTable(SQLiteDatabase db) {
            final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                    "big_course_cache ( " + "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "lesson_id INTEGER, name TEXT, introduce TEXT, live_price TEXT, replay_price TEXT, " +
                    "subject TEXT, grade INTEGER, teacher_id TEXT, teacher_info TEXT, brief TEXT, " +
                    "remark TEXT " + ")";
            Logger.logVerbose(TAG + ":" + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }
    }
}
