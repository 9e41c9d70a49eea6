package com.evtenia.dingdinglaoshi.database;

import android.database.Cursor;

/**
 * Code table rows (code, name, hidden) in common_code.db; subclasses name the table.
 */
public class CodeDao extends DatabaseManager {
    private String tableName;

    protected CodeDao() {
    }

    protected void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The code stored for this name, or the name itself when no row has it.
     */
    public synchronized String getCodeByName(String name) {
        String code = name;
        Cursor cursor = getDatabase().query(tableName, new String[]{"code"}, "name=?", new String[]{name}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                code = cursor.getString(0);
            }
            cursor.close();
        }
        return code;
    }
}
