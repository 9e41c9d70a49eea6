/*
 * BaseResult subclass holding GuideTeacherInfo entries under teacher_list. The list is stored and
 * returned by reference, not copied.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class TeacherListInfo extends BaseResult{
    private List<GuideTeacherInfo> teacher_list;

    public List<GuideTeacherInfo> getTeacher_list() {
        return teacher_list;
    }

    public void setTeacher_list(List<GuideTeacherInfo> teacher_list) {
        this.teacher_list = teacher_list;
    }
}
