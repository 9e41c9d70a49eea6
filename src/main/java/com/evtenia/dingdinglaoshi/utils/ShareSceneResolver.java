/*
 * Maps a share scene string to the Activity class that opens it: "exam" to
 * SharePracticeListActivity, "course" to ShareCourseDetailActivity, and any other value to null. A
 * null scene makes the string switch throw NullPointerException.
 */
package com.evtenia.dingdinglaoshi.utils;

import com.evtenia.dingdinglaoshi.ui.share.ShareCourseDetailActivity;
import com.evtenia.dingdinglaoshi.ui.share.SharePracticeListActivity;

public abstract class ShareSceneResolver {

    public static Class resolveShareActivity(String scene) {
        Class clazz = null;
        switch (scene) {
            case "exam":
                clazz = SharePracticeListActivity.class;
                break;
            case "course":
                clazz =  ShareCourseDetailActivity.class;
                break;
        }
        return clazz;
    }
}
