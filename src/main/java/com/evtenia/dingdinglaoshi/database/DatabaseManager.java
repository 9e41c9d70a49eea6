/*
 * Base for DAOs on the shared common_code.db file, holding one static helper and connection for
 * every subclass. The constructor opens the database at version 1, and SQLiteOpenHelper runs
 * onCreate on first creation to build the four code tables, including area_code used by
 * AreaCodeDao. Subclasses reach SQL only through getDatabase, which reopens a writable connection
 * if the static one is null.
 */
package com.evtenia.dingdinglaoshi.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.utils.Logger;

public abstract class DatabaseManager {
    public static final String TAG = DatabaseManager.class.getName();

    /**
     * Static, so the first subclass constructed creates the helper and connection and all later
     * subclasses reuse them.
     */
    private static DatabaseHelper dbHelper;
    private static SQLiteDatabase database;

    static class DatabaseHelper extends SQLiteOpenHelper {
        private DatabaseManager manager;

        public DatabaseHelper(Context context, DatabaseManager manager, int version) {
            this(context, manager, "common_code.db", null, version);
        }

        public DatabaseHelper(Context context, DatabaseManager manager, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.manager = manager;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Left empty, so a version above 1 would run no schema changes on an existing file.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        private void createTables(SQLiteDatabase db) {
            createTable(db, "total_code");
            createKnowledgeCodeTable(db);
            createAreaCodeTable(db);
            createKnowledgeListTable(db);
        }

        private void createKnowledgeListTable(SQLiteDatabase db) {
            final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS knowledge_list ( ID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, grade INTEGER, subject TEXT )";
            Logger.logVerbose(TAG + ":" + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }


        /**
         * Used for total_code; the same statement would create any table with code, name and
         * hidden text columns.
         */
        private void createTable(SQLiteDatabase db, String tableName) {
            final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " + "code TEXT, name TEXT, hidden TEXT )";
            Logger.logVerbose(TAG + ":" + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }

        private void createKnowledgeCodeTable(SQLiteDatabase db) {
            final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS knowledge_code ( " +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT, " + "code TEXT, name TEXT, course TEXT, hidden TEXT )";
            Logger.logVerbose(TAG + ":" + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }

        /**
         * Columns match the fields AreaCodeDao reads back: area_id is the key for its upserts, and
         * parent_area_id with area_level forms the hierarchy.
         */
        private void createAreaCodeTable(SQLiteDatabase db) {
            final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS area_code ( ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "area_code INTEGER, area_id INTEGER, area_level INTEGER, parent_area_id INTEGER, area_name TEXT " +
                    ")";
            Logger.logVerbose(TAG + ":" + CREATE_TABLE);
            db.execSQL(CREATE_TABLE);
        }
    }

    /**
     * Runs during each subclass singleton's static initialization, so MyApplication.appContext
     * must already be set when a DAO class first loads.
     */
    public DatabaseManager() {
        final int version = 1;
        openHelper(MyApplication.appContext, version);
    }

    private void openHelper(Context context, int databaseVersion) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context, this, databaseVersion);
        }
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    private void openDatabase(boolean isReadonly) {
        if (database == null) {
            if (dbHelper == null) {
                final int version = 1;
                openHelper(MyApplication.appContext, version);
            }
            if (isReadonly) {
                database = dbHelper.getReadableDatabase();
            } else {
                database = dbHelper.getWritableDatabase();
            }
        }
    }

    protected final SQLiteDatabase getDatabase() {
        openDatabase(false);
        return database;
    }
}
