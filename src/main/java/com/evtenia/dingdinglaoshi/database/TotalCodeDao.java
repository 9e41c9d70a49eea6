/*
 * Exposes one shared CodeDao bound to total_code, a table DatabaseManager creates with code, name
 * and hidden columns.
 */
package com.evtenia.dingdinglaoshi.database;

public class TotalCodeDao extends CodeDao {
    private static TotalCodeDao instance = new TotalCodeDao();

    private TotalCodeDao() {
        setTableName("total_code");
    }

    public static TotalCodeDao getInstance() {
        return instance;
    }
}
