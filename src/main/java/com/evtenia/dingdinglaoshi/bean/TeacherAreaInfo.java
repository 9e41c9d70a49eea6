/*
 * Area record that becomes a table row through buildContentValues. Identity rests on area_id
 * alone, so two records with the same area_id but other names or levels collapse to one in a set.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.content.ContentValues;

/**
 * A province, city or district (area_level 1, 2, 3) of the area table. Equal when area_id is the same.
 */
public class TeacherAreaInfo {
    private int area_id;
    private int area_code;
    private int area_level;
    private int parent_area_id;
    private String area_name;

    public int getArea_id() {
        return area_id;
    }

    public void setArea_id(int area_id) {
        this.area_id = area_id;
    }

    /**
     * area_code and area_level have setters only; they are read only when the row is built.
     */
    public void setArea_code(int area_code) {
        this.area_code = area_code;
    }

    public void setArea_level(int area_level) {
        this.area_level = area_level;
    }

    public void setParent_area_id(int parent_area_id) {
        this.parent_area_id = parent_area_id;
    }

    public String getArea_name() {
        return area_name;
    }

    public void setArea_name(String area_name) {
        this.area_name = area_name;
    }

    /**
     * The row of the area table for this area.
     */
    public ContentValues buildContentValues() {
        // Column keys match the field names, e.g. area_id 5 becomes column area_id with value 5. A
        // null area_name is put as a null value.
        ContentValues values = new ContentValues();
        values.put("area_id", area_id);
        values.put("area_code", area_code);
        values.put("area_level", area_level);
        values.put("parent_area_id", parent_area_id);
        values.put("area_name", area_name);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TeacherAreaInfo && area_id == ((TeacherAreaInfo) o).area_id;
    }

    @Override
    public int hashCode() {
        // Uses area_id itself as the hash, in line with equals.
        return area_id;
    }
}
