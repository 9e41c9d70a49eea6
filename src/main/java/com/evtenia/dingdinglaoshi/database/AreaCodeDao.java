/*
 * Reads and writes the area hierarchy stored in the area_code table of the shared common database.
 * One eagerly created instance serves all callers, and its synchronized methods serialize access
 * through that instance. Saving is an upsert keyed on area_id: saveArea asks hasArea first, then
 * inserts or updates. Lookups walk the hierarchy by area_level and parent_area_id, with provinces
 * at level 2, cities at 3 and districts at 4, and a city name is resolved to its id before its
 * districts are listed.
 */
package com.evtenia.dingdinglaoshi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.TeacherAreaInfo;

import java.util.ArrayList;
import java.util.List;

public class AreaCodeDao extends DatabaseManager {
    /**
     * Built when the class loads, so the base constructor opens the common database at that moment
     * and needs the application context already set.
     */
    private static AreaCodeDao instance = new AreaCodeDao();

    private String tableName = "area_code";

    private AreaCodeDao() {

    }

    public static AreaCodeDao getInstance() {
        return instance;
    }

    public synchronized void saveAreas(List<TeacherAreaInfo> areas) {
        if (areas != null) {
            for (TeacherAreaInfo code : areas) {
                saveArea(code);
            }
        }
    }

    /**
     * A null area is ignored. An existing row with the same area_id is overwritten rather than
     * duplicated, so saving the same list twice leaves one row per area.
     */
    public synchronized void saveArea(TeacherAreaInfo area) {
        if (area != null) {
            ContentValues cv = area.buildContentValues();
            if (!hasArea(area.getArea_id())) {
                getDatabase().insert(tableName, null, cv);
            } else {
                getDatabase().update(tableName, cv, "area_id = '" + area.getArea_id() + "'", null);
            }
        }
    }

    public synchronized boolean hasArea(int areaId) {
        boolean result = false;
        // The id is quoted, but it still matches the INTEGER area_id column because SQLite applies
        // the column's integer affinity to the literal.
        final String query = "select area_id from " + tableName + " where area_id = '" + areaId + "'";
        Cursor cursor = getDatabase().rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            result = true;// 如果有
            close(cursor);
        } else {
            close(cursor);
        }
        return result;
    }


    /**
     * Provinces are the level-2 rows whose parent_area_id is 1.
     */
    public synchronized List<TeacherAreaInfo> getProvinces() {
        return  queryAreas(1, 2);
    }

    public synchronized List<TeacherAreaInfo> getCities(int provinceId) {
        return  queryAreas(provinceId, 3);
    }

    public synchronized List<TeacherAreaInfo> getDistricts(int cityId) {
        return  queryAreas(cityId, 4);
    }

    private synchronized List<TeacherAreaInfo> queryAreas(int parent_area_id, int area_level) {
        List<TeacherAreaInfo> citys = new ArrayList<TeacherAreaInfo>();
        // Both filters are bound as strings; for getCities(5) this selects rows with area_level 3
        // and parent_area_id 5. Rows come back in table order, since no ordering is given.
        Cursor cursor = getDatabase().query(tableName, null, "area_level=? and parent_area_id=?", new String[]{area_level + "", parent_area_id + ""}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TeacherAreaInfo info = new TeacherAreaInfo();
                citys.add(info);
                info.setArea_code(cursor.getInt(cursor.getColumnIndex("area_code")));
                info.setArea_id(cursor.getInt(cursor.getColumnIndex("area_id")));
                info.setArea_level(cursor.getInt(cursor.getColumnIndex("area_level")));
                info.setParent_area_id(cursor.getInt(cursor.getColumnIndex("parent_area_id")));
                info.setArea_name(cursor.getString(cursor.getColumnIndex("area_name")));
            }
            close(cursor);
        }
        return citys;
    }

    /**
     * Exceptions from closing are printed and swallowed so a failed close never reaches the
     * caller; a null cursor is ignored.
     */
    public void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public List<String> getAreaNames() {
        List<String> cityNames = new ArrayList<>();

        // Matches every row whose parent_area_id is 3, whatever its level.
        Cursor cursor = getDatabase().query(tableName, null, "parent_area_id=?", new String[]{"3"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cityNames.add(cursor.getString(cursor.getColumnIndex("area_name")));
            }
            close(cursor);
        }

        return cityNames;
    }

    /**
     * Returns 0 when the name is empty or no level-3 row has that name; with several matches the
     * first row's id wins.
     */
    public int getCityId(String cityName) {
        int cityId = 0;

        if(!TextUtils.isEmpty(cityName)) {
            Cursor cursor = getDatabase().query(tableName, null, "area_name=? and area_level=?", new String[]{cityName, "3"}, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                cityId = cursor.getInt(cursor.getColumnIndex("area_id"));
            }
            close(cursor);
        }
        return cityId;
    }

    public List<String> getDistrictNames(String cityName) {
        List<String> districtNames = new ArrayList<>();

        int cityId = getCityId(cityName);
        if(cityId > 0) {
            // Children are matched on parent_area_id alone, with no level filter; an unknown city
            // yields an empty list.
            Cursor cursor = getDatabase().query(tableName, null, "parent_area_id=?", new String[]{cityId + ""}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    districtNames.add(cursor.getString(cursor.getColumnIndex("area_name")));
                }
                close(cursor);
            }
        }

        return districtNames;
    }

}
