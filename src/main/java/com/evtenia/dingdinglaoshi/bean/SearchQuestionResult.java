/*
 * Serializable record of one found item: teacher id and name, a book_bought int, a BookInfo
 * summary, a list of ReplayAction under images, a drawing_id, start and end times, and an audio
 * URL. Because the class implements Serializable, BookInfo and ReplayAction must also be
 * serializable for Java serialisation of an instance to succeed.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.List;

public class SearchQuestionResult implements Serializable{
    private String teacher_id;
    private int book_bought;
    private BookInfo book_brief;
    /**
     * Although named images, the elements are ReplayAction objects, so each entry holds whatever
     * ReplayAction carries.
     */
    private List<ReplayAction> images;
    private String teacher_name;
    private String drawing_id;
    /**
     * Both times are plain strings; no parsing or ordering check between start and end happens
     * here.
     */
    private String end_time;
    private String start_time;
    private String lessonaudio_url;

    public String getTeacher_id() {
        return teacher_id;
    }

    public void setTeacher_id(String teacher_id) {
        this.teacher_id = teacher_id;
    }

    public int getBook_bought() {
        return book_bought;
    }

    public void setBook_bought(int book_bought) {
        this.book_bought = book_bought;
    }

    public BookInfo getBook_brief() {
        return book_brief;
    }

    public void setBook_brief(BookInfo book_brief) {
        this.book_brief = book_brief;
    }

    public List<ReplayAction> getImages() {
        return images;
    }

    public void setImages(List<ReplayAction> images) {
        this.images = images;
    }

    public String getTeacher_name() {
        return teacher_name;
    }

    public void setTeacher_name(String teacher_name) {
        this.teacher_name = teacher_name;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getLessonaudio_url() {
        return lessonaudio_url;
    }

    public void setLessonaudio_url(String lessonaudio_url) {
        this.lessonaudio_url = lessonaudio_url;
    }
}
