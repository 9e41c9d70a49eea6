package com.evtenia.dingdinglaoshi.database;

import android.database.Cursor;

/**
 * Knowledge point names by code, from knowledge_code in common_code.db.
 */
public class KnowledgeManager extends DatabaseManager {
    private static KnowledgeManager instance = new KnowledgeManager();

    private KnowledgeManager() {
    }

    public static KnowledgeManager getInstance() {
        return instance;
    }

    /**
     * The name stored for this code, or the code itself when no row has it.
     */
    public synchronized String getKnowledgeName(String code) {
        String name = code;
        Cursor cursor = getDatabase().query("knowledge_code", new String[]{"name"}, "code=?", new String[]{code}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
}
