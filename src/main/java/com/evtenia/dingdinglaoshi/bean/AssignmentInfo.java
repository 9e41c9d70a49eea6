/*
 * Holds one homework assignment as plain fields read through getters. The constructor sets only
 * the id, so every other field stays null or 0 unless it is filled some other way. already_read is
 * the only field with a setter, so it is the only one that can change after construction.
 * TeacherAssignmentAdapter reads the course, message, counts and dates from it to build each card.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A homework assignment. id -1 marks a title row in the lists.
 */
public class AssignmentInfo implements Serializable {
    private int id;
    private String bookname;
    private String course;
    private String createtime;
    private String schedule;
    private String message;
    private String teacher_name;
    private String teacher_ico_url;
    /**
     * The adapter calls size() on this list directly and shows the result as the question count.
     */
    private List<Integer> exam_id_list;
    private List<BookPageInfo> exam_pages;
    /**
     * Passed to TextUtil.joinPages to build the page part of the card text.
     */
    private List<Integer> page_number_list;
    private int already_read;
    private int if_expired;
    /**
     * Shown as the number of students the assignment was handed to.
     */
    private int follower_number;
    private int copyright_status;

    public AssignmentInfo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getBookname() {
        return bookname;
    }

    public String getCourse() {
        return course;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getSchedule() {
        return schedule;
    }

    public String getMessage() {
        return message;
    }

    public String getTeacher_name() {
        return teacher_name;
    }

    public String getTeacher_ico_url() {
        return teacher_ico_url;
    }

    public List<Integer> getExam_id_list() {
        return exam_id_list;
    }

    public List<BookPageInfo> getExam_pages() {
        return exam_pages;
    }

    public List<Integer> getPage_number_list() {
        return page_number_list;
    }

    public int getAlready_read() {
        return already_read;
    }

    public void setAlready_read(int already_read) {
        this.already_read = already_read;
    }

    public int getIf_expired() {
        return if_expired;
    }

    public int getFollower_number() {
        return follower_number;
    }

    public int getCopyright_status() {
        return copyright_status;
    }
}
