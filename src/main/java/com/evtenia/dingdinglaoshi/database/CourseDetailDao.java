/*
 * Caches course details in the big_course_cache table of the per-user course database, one row per
 * lesson_id. A single eagerly built instance serves callers, with synchronized methods on that
 * instance. saveCourse flattens a course, storing the teacher as JSON and a summary line built
 * from its outline schedule, and upserts by lesson_id after asking hasCourse; getAll rebuilds the
 * objects newest first.
 */
package com.evtenia.dingdinglaoshi.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.evtenia.dingdinglaoshi.bean.CourseDetailInfo;
import com.evtenia.dingdinglaoshi.bean.OutlineInfo;
import com.evtenia.dingdinglaoshi.bean.UserInfo;
import com.evtenia.dingdinglaoshi.utils.DateUtils;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class CourseDetailDao extends CourseDatabaseManager {
    private static CourseDetailDao instance = new CourseDetailDao();

    private String tableName = "big_course_cache";

    private CourseDetailDao() {

    }

    public static CourseDetailDao getInstance() {
        return instance;
    }


    public synchronized List<CourseDetailInfo> getAll() {
        List<CourseDetailInfo> infos = new ArrayList<CourseDetailInfo>();
        // Sorting by the autoincrement ID descending returns the most recently inserted rows
        // first; an updated row keeps its place.
        Cursor cursor = getDatabase().query(tableName, null, null, null, null, null, "ID desc", null);
        while (cursor.moveToNext()) {
            CourseDetailInfo info = new CourseDetailInfo();
            info.setId(cursor.getInt(cursor.getColumnIndex("lesson_id")));
            info.setName(cursor.getString(cursor.getColumnIndex("name")));
            info.setIntroduction(cursor.getString(cursor.getColumnIndex("introduce")));
            info.setLive_price(cursor.getString(cursor.getColumnIndex("live_price")));
            info.setReplay_price(cursor.getString(cursor.getColumnIndex("replay_price")));
            info.setGrade(cursor.getInt(cursor.getColumnIndex("grade")));
            info.setCourse(cursor.getString(cursor.getColumnIndex("subject")));
            info.setTeacher_id(cursor.getString(cursor.getColumnIndex("teacher_id")));
            // teacher_info holds the JSON written by saveCourse and is parsed back into a
            // UserInfo.
            info.setTeacherbrief(GsonUtils.fromJson(cursor.getString(cursor.getColumnIndex("teacher_info")), UserInfo.class));
            info.setBrief(cursor.getString(cursor.getColumnIndex("brief")));

            infos.add(info);
        }
        close(cursor);
        return infos;
    }

    /**
     * Returns -1 for null input; otherwise the count of updated rows, or the new row id from
     * insert, which Android reports as -1 when the insert fails.
     */
    public synchronized long saveCourse(CourseDetailInfo cinfo) {
        if (cinfo == null)
            return -1;

        ContentValues value = null;
        value = new ContentValues();
        value.put("lesson_id", cinfo.getId());
        value.put("name", cinfo.getName());
        value.put("introduce", cinfo.getIntroduction());
        value.put("live_price", cinfo.getLive_price());
        value.put("replay_price", cinfo.getReplay_price());
        value.put("teacher_id", cinfo.getTeacher_id());
        value.put("teacher_info", GsonUtils.toJson(cinfo.getTeacherbrief()));
        value.put("grade", cinfo.getGrade());
        value.put("subject", cinfo.getCourse());

        String brief;
        List<OutlineInfo> outlines = cinfo.getSingles();
        if (outlines != null && outlines.size() > 0) {
            // Uses the first and last outline's schedule as the range, so with three outlines the
            // text is the first date, a dash, the third date and "共3次授课"; the list is taken in its
            // given order, not sorted.
            brief = DateUtils.formatDate(outlines.get(0).getSchedule()) + "-" + DateUtils.formatDate(outlines.get(outlines.size() - 1).getSchedule())
                    + " 共" + outlines.size() + "次授课";
        } else {
            // An absent or empty outline list still gets a summary, with a count of 0.
            brief = "共0次授课";
        }
        value.put("brief", brief);

        if (hasCourse(cinfo.getId())) {
            return getDatabase().update(tableName, value, "lesson_id = '" + cinfo.getId() + "'", null);
        } else {
            return getDatabase().insert(tableName, null, value);
        }
    }

    public synchronized boolean hasCourse(int courseId) {
        boolean result = false;
        final String query = "select lesson_id from " + tableName + " where lesson_id = '" + courseId + "'";
        Cursor cursor = getDatabase().rawQuery(query, null);
        if (cursor != null && cursor.getCount() > 0) {
            result = true;// 如果有
            close(cursor);
        } else {
            close(cursor);
        }
        return result;
    }

    public void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Widens the inherited reset to public; since the connection fields are static in the base, it
     * also resets the connection CourseOutlineDao uses.
     */
    @Override
    public void reset() {
        super.reset();
    }

}
