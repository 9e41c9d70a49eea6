/*
 * Serializable outline entry with a title, schedule text and length, an introduction, a video URL
 * and file id, and an int status. setData copies another outline into this one. empty() tests
 * whether the text parts and the length are filled in. toString gives a readable dump of most
 * fields.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class SimpleOutline implements Serializable{
    private String title;
    private String schedule;
    private int schedule_length;
    private String introduction;
    private String video_url;
    private int status;
    private String video_file_id;

    /**
     * Copies all seven fields from outline, which must not be null. It reads the other instance's
     * private fields directly, which Java allows within the same class.
     */
    public void setData(SimpleOutline outline){
        this.title = outline.title;
        this.schedule = outline.schedule;
        this.schedule_length = outline.schedule_length;
        this.introduction = outline.introduction;
        this.video_url = outline.video_url;
        this.status = outline.status;
        this.video_file_id = outline.video_file_id;
    }

    public String getVideo_file_id() {
        return video_file_id;
    }

    public void setVideo_file_id(String video_file_id) {
        this.video_file_id = video_file_id;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public int getSchedule_length() {
        return schedule_length;
    }

    public void setSchedule_length(int schedule_length) {
        this.schedule_length = schedule_length;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    /**
     * True if introduction, title or schedule is null or empty, or if schedule_length is zero or
     * negative. For example, all text present with a length of 0 still counts as empty. video_url,
     * video_file_id and status are not checked.
     */
    public boolean empty(){
        return TextUtils.isEmpty(introduction) || TextUtils.isEmpty(title) || TextUtils.isEmpty(schedule) || schedule_length <=0;
    }

    /**
     * video_file_id is not printed, so two outlines that differ only in that field print the same.
     */
    @Override
    public String toString() {
        return "SimpleOutline{" +
                "title='" + title + '\'' +
                ", schedule='" + schedule + '\'' +
                ", schedule_length=" + schedule_length +
                ", introduction='" + introduction + '\'' +
                ", video_url='" + video_url + '\'' +
                ", status=" + status +
                '}';
    }
}
