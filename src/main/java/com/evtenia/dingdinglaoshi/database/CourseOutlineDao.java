/*
 * Tracks lesson outlines and their locally saved files in the course_cache table of the per-user
 * course database. saveOutline upserts a row, matching first by url and then by lesson_id, and
 * inserts only when neither update changes anything. Readers return only rows whose save_path
 * still exists on disk; when a file has gone they call updateState to set state 1 on that url, so
 * getOutlines, which lists state-2 rows under one course, stops returning it. All public methods
 * except close are synchronized on the single shared instance.
 */
package com.evtenia.dingdinglaoshi.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.OutlineInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CourseOutlineDao extends CourseDatabaseManager {
    private static CourseOutlineDao instance = new CourseOutlineDao();

    private String tableName = "course_cache";

    private CourseOutlineDao() {

    }

    public static CourseOutlineDao getInstance() {
        return instance;
    }

    public synchronized List<OutlineInfo> getOutlines(int courseId) {
        List<OutlineInfo> outlines = new ArrayList<OutlineInfo>();
        // parent_id is the course id stored by saveOutline; rows are returned newest first by
        // autoincrement ID.
        Cursor cursor = getDatabase().query(tableName, null, "state=? and parent_id=?",
                new String[]{"2", courseId + ""}, null, null, "ID desc", null);
        while (cursor.moveToNext()) {
            String savePath = cursor.getString(cursor.getColumnIndex("save_path"));
            // A row with an empty path or a missing file is left out of the result and set to
            // state 1, matched by its url.
            if(!TextUtils.isEmpty(savePath) && new File(savePath).exists()) {
                OutlineInfo info = new OutlineInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("lesson_id")));
                info.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                info.setSchedule(cursor.getString(cursor.getColumnIndex("time")));
                info.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                info.setSavePath(savePath);
                info.setDrawing_id(cursor.getString(cursor.getColumnIndex("drawing_id")));
                info.setIntroduction(cursor.getString(cursor.getColumnIndex("introduce")));
                info.setLessonaudio_url(cursor.getString(cursor.getColumnIndex("url")));
                info.setLength(cursor.getInt(cursor.getColumnIndex("length")));

                outlines.add(info);
            } else {
                //文件不存在则更新状态
                updateState(cursor.getString(cursor.getColumnIndex("url")), 1);
            }
        }
        close(cursor);
        return outlines;
    }

    /**
     * Returns null when no row has this lesson_id or when its file is missing; unlike getOutlines
     * it accepts a row in any state.
     */
    public synchronized OutlineInfo getOutline(String lesson_id) {
        OutlineInfo info = new OutlineInfo();
        Cursor cursor = getDatabase().query(tableName, null, "lesson_id=?",
                new String[]{lesson_id}, null, null, null, null);
        // Only the first matching row is read if several share the lesson_id.
        if(cursor.moveToFirst()) {
            String savePath = cursor.getString(cursor.getColumnIndex("save_path"));
            if(!TextUtils.isEmpty(savePath) && new File(savePath).exists()) {
                info.setId(cursor.getString(cursor.getColumnIndex("lesson_id")));
                info.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                info.setSchedule(cursor.getString(cursor.getColumnIndex("time")));
                info.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
                info.setSavePath(savePath);
                info.setDrawing_id(cursor.getString(cursor.getColumnIndex("drawing_id")));
                info.setIntroduction(cursor.getString(cursor.getColumnIndex("introduce")));
                info.setLessonaudio_url(cursor.getString(cursor.getColumnIndex("url")));
                info.setLength(cursor.getInt(cursor.getColumnIndex("length")));

                close(cursor);
            } else {
                //文件不存在则更新状态
                updateState(cursor.getString(cursor.getColumnIndex("url")), 1);
                info = null;
                close(cursor);
            }
        } else {
            info = null;
            close(cursor);
        }
        return info;
    }

    /**
     * state is not written here, so a newly inserted row has no state until updateState sets one,
     * and an updated row keeps its old state. Returns the updated-row count or the inserted row
     * id.
     */
    public synchronized long saveOutline(OutlineInfo info, String url, String localPath, int courseId) {
        if (info == null)
            return -1;

        ContentValues value = null;
        value = new ContentValues();
        value.put("lesson_id", info.getId());
        value.put("name", info.getTitle());
        value.put("time", info.getSchedule());
        value.put("url", url);
        value.put("save_path", localPath);
        value.put("length", info.getLength());
        value.put("drawing_id", info.getDrawing_id());
        value.put("introduce", info.getIntroduction());
        value.put("parent_id", courseId);


        long rows = 0;
        // Matching on url first means a lesson saved again under a new url updates its lesson_id
        // row; with an empty url hasUrl is false and only the lesson_id match is tried.
        if (hasUrl(url)) {
            rows = getDatabase().update(tableName, value, "url = ?", new String[]{url});
        } else if (info.getId() != null) {
            rows = getDatabase().update(tableName, value, "lesson_id = ?", new String[]{info.getId()});
        }
        // Zero rows means nothing matched, including when lesson_id is null, so a new row is
        // inserted.
        if (rows > 0) {
            return rows;
        } else {
            return getDatabase().insert(tableName, null, value);
        }
    }

    /**
     * Returns -1 without writing when the url is empty or unknown; otherwise the number of rows
     * updated, which can exceed 1 if several rows share the url.
     */
    public synchronized long updateState(String url, int state) {
        if (!hasUrl(url)) {
            return -1;
        } else {
            ContentValues value = new ContentValues();
            value.put("state", state);
            return getDatabase().update(tableName, value, "url = ?", new String[]{url});
        }

    }

    public synchronized boolean hasUrl(String lessonUrl) {
        boolean result = false;
        // An empty or null url short-circuits to false without querying; the url is bound as a
        // parameter.
        if(!TextUtils.isEmpty(lessonUrl)) {
            final String query = "select url from " + tableName + " where url = ?";
            Cursor cursor = getDatabase().rawQuery(query, new String[]{lessonUrl});
            if (cursor != null && cursor.getCount() > 0) {
                result = true;// 如果有
                close(cursor);
            } else {
                close(cursor);
            }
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

    @Override
    public void reset() {
        super.reset();
    }

}
