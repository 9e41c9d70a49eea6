/*
 * Adds a lesson_list of LessonInfo to BaseResult; the list is returned as stored and is null until
 * set.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class LessonListBean extends BaseResult {
    private List<LessonInfo> lesson_list;

    public List<LessonInfo> getLesson_list() {
        return lesson_list;
    }

    public void setLesson_list(List<LessonInfo> lesson_list) {
        this.lesson_list = lesson_list;
    }


}
