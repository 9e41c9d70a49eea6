/*
 * Mutable record of one coaching session, with getters and setters only. It holds ids, names,
 * avatars and scores for teacher and student, along with session timing, status codes, image URL
 * lists, student images, an audio URL and a message list. Times are held as strings that nothing
 * here parses or checks. The class does not implement Serializable.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class CoachHistoryInfo {
    /**
     * answer_time, endtime and calling_time are all plain strings in whatever format the source
     * supplies.
     */
    private String answer_time;
    private String comment;
    private String drawing_id;
    /**
     * Status and flag ints read 0 until set; this class gives no meaning to their values.
     */
    private int conference_status;
    private int difficulty;
    private String endtime;
    private int exception;
    /**
     * The record's own id is an int, while teacher_id and student_id are strings.
     */
    private int id;
    private int length;
    private String knowledge_point;
    private String question_point;
    /**
     * imgurl and imgsmallurl are separate lists. Nothing keeps their lengths or order matched, so
     * index i in one need not pair with index i in the other.
     */
    private List<String> imgsmallurl;
    private List<String> imgurl;
    /**
     * The paint URL lists are likewise independent of each other and of the plain image lists.
     */
    private List<String> paintimgsmallurl;
    private List<String> paintimgurl;
    /**
     * star and difficulty are plain ints with no range enforced by this class.
     */
    private int star;
    private int student_attitude;
    private String teacher_id;
    private String teacher_headsmall;
    private String teacher_name;
    /**
     * teacher_score and student_score are stored separately; no total or average is computed here.
     */
    private int teacher_score;
    private String student_headsmall;
    private String student_id;
    private String student_name;
    private int student_score;
    private String calling_time;
    private int is_appointment ;// 是否是预约
    /**
     * Kept apart from the string URL lists, this list holds SimpleImageInfo objects.
     */
    private List<SimpleImageInfo> student_images ;
    private String lessonaudio_url;
    private String subject;// 科目


    /**
     * Each list field is null until a setter or deserializer assigns it.
     */
    private List<MessageInfo> message;

    public String getLessonaudio_url() {
        return lessonaudio_url;
    }

    public void setLessonaudio_url(String lessonaudio_url) {
        this.lessonaudio_url = lessonaudio_url;
    }

    public List<SimpleImageInfo> getStudent_images() {
        return student_images;
    }

    /**
     * Stores the caller's list reference as is, without copying.
     */
    public void setStudent_images(List<SimpleImageInfo> student_images) {
        this.student_images = student_images;
    }

    public int getIs_appointment() {
        return is_appointment;
    }

    public void setIs_appointment(int is_appointment) {
        this.is_appointment = is_appointment;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getTeacher_headsmall() {
        return teacher_headsmall;
    }

    public void setTeacher_headsmall(String teacher_headsmall) {
        this.teacher_headsmall = teacher_headsmall;
    }

    public String getAnswer_time() {
        return answer_time;
    }

    public void setAnswer_time(String answer_time) {
        this.answer_time = answer_time;
    }

    public String getCalling_time() {
        return calling_time;
    }

    public void setCalling_time(String calling_time) {
        this.calling_time = calling_time;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getConference_status() {
        return conference_status;
    }

    public void setConference_status(int conference_status) {
        this.conference_status = conference_status;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    /**
     * Returns the int field named exception; no Throwable is involved.
     */
    public int getException() {
        return exception;
    }

    public void setException(int exception) {
        this.exception = exception;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getKnowledge_point() {
        return knowledge_point;
    }

    public void setKnowledge_point(String knowledge_point) {
        this.knowledge_point = knowledge_point;
    }

    public String getQuestion_point() {
        return question_point;
    }

    public void setQuestion_point(String question_point) {
        this.question_point = question_point;
    }

    public List<String> getImgsmallurl() {
        return imgsmallurl;
    }

    public void setImgsmallurl(List<String> imgsmallurl) {
        this.imgsmallurl = imgsmallurl;
    }

    public List<String> getImgurl() {
        return imgurl;
    }

    public void setImgurl(List<String> imgurl) {
        this.imgurl = imgurl;
    }

    public List<String> getPaintimgsmallurl() {
        return paintimgsmallurl;
    }

    public void setPaintimgsmallurl(List<String> paintimgsmallurl) {
        this.paintimgsmallurl = paintimgsmallurl;
    }

    public List<String> getPaintimgurl() {
        return paintimgurl;
    }

    public void setPaintimgurl(List<String> paintimgurl) {
        this.paintimgurl = paintimgurl;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getStudent_attitude() {
        return student_attitude;
    }

    public void setStudent_attitude(int student_attitude) {
        this.student_attitude = student_attitude;
    }

    public String getStudent_headsmall() {
        return student_headsmall;
    }

    public void setStudent_headsmall(String student_headsmall) {
        this.student_headsmall = student_headsmall;
    }

    public String getStudent_id() {
        return student_id;
    }

    public void setStudent_id(String student_id) {
        this.student_id = student_id;
    }

    public String getStudent_name() {
        return student_name;
    }

    public void setStudent_name(String student_name) {
        this.student_name = student_name;
    }

    public int getStudent_score() {
        return student_score;
    }

    public void setStudent_score(int student_score) {
        this.student_score = student_score;
    }

    public String getTeacher_id() {
        return teacher_id;
    }

    public void setTeacher_id(String teacher_id) {
        this.teacher_id = teacher_id;
    }

    public String getTeacher_name() {
        return teacher_name;
    }

    public void setTeacher_name(String teacher_name) {
        this.teacher_name = teacher_name;
    }

    public int getTeacher_score() {
        return teacher_score;
    }

    public void setTeacher_score(int teacher_score) {
        this.teacher_score = teacher_score;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this record.
     */
    public List<MessageInfo> getMessage() {
        return message;
    }

    public void setMessage(List<MessageInfo> message) {
        this.message = message;
    }
}
