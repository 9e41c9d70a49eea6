/*
 * Stores one lesson both for display and as a row of local storage. Most fields have a getter and
 * setter, so a row can be rebuilt field by field. video_url has only a getter, so a record rebuilt
 * through setters leaves it null.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * One lesson of a course (CourseDetailInfo.singles), also a row of the downloaded-lesson table.
 * status: 0 not started, 1 live, 2 finished. savePath is the local copy of the lesson audio.
 */
public class OutlineInfo implements Serializable {
    /**
     * id is kept as a String, unlike the int status and length.
     */
    private String id;
    private String title;
    private String schedule;
    /**
     * The setter does no range check, so a value outside the three statuses in the class comment
     * is stored as it is.
     */
    private int status;
    private String introduction;
    private int length;
    private String drawing_id;
    private String lessonaudio_url;
    private String video_url;
    private String meeting_id;
    /**
     * savePath is set only through setSavePath; nothing here derives it from lessonaudio_url, so
     * the two are kept separately.
     */
    private String savePath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getLessonaudio_url() {
        return lessonaudio_url;
    }

    public void setLessonaudio_url(String lessonaudio_url) {
        this.lessonaudio_url = lessonaudio_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public String getMeeting_id() {
        return meeting_id;
    }

    public void setMeeting_id(String meeting_id) {
        this.meeting_id = meeting_id;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
