/*
 * Bundles grade as an int, course, a local image path, OCR text, a server image ID and an ExamInfo
 * into one Serializable object. The six-argument constructor fills every field at once, while the
 * empty one leaves grade at 0 and the rest null.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

public class RecordPrepareInfo implements Serializable {
    private int grade;//当前学段
    private String course;//当前科目
    private String path; //图片保存的路径
    private String ocr;//ocr识别后的内容
    private String imageId;//服务器的imageId
    /**
     * Serializing this object also serializes examInfo, so ExamInfo must be serializable whenever
     * this field is not null.
     */
    private ExamInfo examInfo;//题目的基本信息

    public RecordPrepareInfo() {
    }

    public RecordPrepareInfo(int grade, String course, String path, String ocr, String imageId, ExamInfo examInfo) {
        this.grade = grade;
        this.course = course;
        this.path = path;
        this.ocr = ocr;
        this.imageId = imageId;
        this.examInfo = examInfo;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOcr() {
        return ocr;
    }

    public void setOcr(String ocr) {
        this.ocr = ocr;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public ExamInfo getExamInfo() {
        return examInfo;
    }

    public void setExamInfo(ExamInfo examInfo) {
        this.examInfo = examInfo;
    }
}
