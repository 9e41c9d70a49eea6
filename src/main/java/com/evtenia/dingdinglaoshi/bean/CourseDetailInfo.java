/*
 * Carries the data of one lesson group: counts, prices, a teacher summary, a per-lesson outline
 * list and several status integers, all reached through plain getters and setters with no logic
 * between them. It implements Serializable, so Java serialization writes every nested object along
 * with it: the EnrollStudent list, the UserInfo and the OutlineInfo list.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseDetailInfo implements Serializable {
    /**
     * These status values are plain ints with no range check, and nothing here gives a meaning to
     * 0 or 1, so every reader and writer must agree on the encoding.
     */
    private int if_bought;
    private List<EnrollStudent> bought_student_list;
    private int group_status;
    private int bought;
    private int bought_count;
    private String brief;
    private String course;
    private String createtime;
    private int grade;
    private int id;
    private String introduction;
    /**
     * Both prices are kept as strings, so any sum or comparison needs the caller to parse them and
     * to handle a null or non-numeric value.
     */
    private String live_price;
    private String replay_price;
    private String name;
    private String teacher_id;
    private int is_live;

    /**
     * Gson maps the JSON key grade_group onto the camelCase field gradeGroup; without this
     * annotation Gson would look for a key named gradeGroup.
     */
    @SerializedName("grade_group")
    private ArrayList<Integer> gradeGroup;

    /**
     * Typed as ArrayList rather than List, so the setter accepts only that concrete type.
     */
    public ArrayList<Integer> getGradeGroup() {
        return gradeGroup;
    }

    public void setGradeGroup(ArrayList<Integer> gradeGroup) {
        this.gradeGroup = gradeGroup;
    }

    public int getReplay_count() {
        return replay_count;
    }

    public void setReplay_count(int replay_count) {
        this.replay_count = replay_count;
    }

    /**
     * Declared after its accessors; field order in a Java class does not affect access, and an
     * unset int stays 0.
     */
    private int replay_count;

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    /**
     * Defaults to false when it is never set.
     */
    private boolean recommend;
    private int single_status;

    public int getSingle_status() {
        return single_status;
    }

    public void setSingle_status(int single_status) {
        this.single_status = single_status;
    }

    public int getIf_bought() {
        return if_bought;
    }

    public void setIf_bought(int if_bought) {
        this.if_bought = if_bought;
    }

    public List<EnrollStudent> getBought_student_list() {
        return bought_student_list;
    }

    public void setBought_student_list(List<EnrollStudent> bought_student_list) {
        this.bought_student_list = bought_student_list;
    }

    public int getGroup_status() {
        return group_status;
    }

    public void setGroup_status(int group_status) {
        this.group_status = group_status;
    }

    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }

    public int getBought_count() {
        return bought_count;
    }

    public void setBought_count(int bought_count) {
        this.bought_count = bought_count;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getLive_price() {
        return live_price;
    }

    public void setLive_price(String live_price) {
        this.live_price = live_price;
    }

    public String getReplay_price() {
        return replay_price;
    }

    public void setReplay_price(String replay_price) {
        this.replay_price = replay_price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeacher_id() {
        return teacher_id;
    }

    public void setTeacher_id(String teacher_id) {
        this.teacher_id = teacher_id;
    }

    public UserInfo getTeacherbrief() {
        return teacherbrief;
    }

    public void setTeacherbrief(UserInfo teacherbrief) {
        this.teacherbrief = teacherbrief;
    }

    public List<OutlineInfo> getSingles() {
        return singles;
    }

    public void setSingles(List<OutlineInfo> singles) {
        this.singles = singles;
    }

    /**
     * Like the lists above, these references are returned exactly as they were set, so a change to
     * a returned list also changes this object.
     */
    private UserInfo teacherbrief;
    private List<OutlineInfo> singles;

    public int getIs_live() {
        return is_live;
    }

    public void setIs_live(int is_live) {
        this.is_live = is_live;
    }
}
