/*
 * Keeps a course draft with a getter and setter for each field, so a form can write values in and
 * read them back later. Unset fields stay null, or 0.0 for the two prices.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.ArrayList;

/**
 * The saved draft of a course being created.
 */
public class CourseLocalInfo {
    private String title;
    /**
     * Prices are doubles, so a price set to 0.0 and a price never set read the same.
     */
    private double coursePrice;
    private double replayPrice;
    /**
     * grade is a list, so more than one grade can be held. The setter stores the list passed in,
     * not a copy, so later changes to that list show in the draft.
     */
    private ArrayList<String> grade;
    /**
     * subject is a single String, unlike grade.
     */
    private String subject;
    private String introduce;
    private String knowledge;
    private String outline;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getCoursePrice() {
        return coursePrice;
    }

    public void setCoursePrice(double coursePrice) {
        this.coursePrice = coursePrice;
    }

    public double getReplayPrice() {
        return replayPrice;
    }

    public void setReplayPrice(double replayPrice) {
        this.replayPrice = replayPrice;
    }

    public ArrayList<String> getGrade() {
        return grade;
    }

    public void setGrade(ArrayList<String> grade) {
        this.grade = grade;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(String knowledge) {
        this.knowledge = knowledge;
    }

    public String getOutline() {
        return outline;
    }

    public void setOutline(String outline) {
        this.outline = outline;
    }
}
