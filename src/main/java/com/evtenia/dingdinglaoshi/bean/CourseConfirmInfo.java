/*
 * Holds the text for the preview dialog. All eight values are passed to the constructor at once,
 * and only getters are offered, so each value is fixed from construction on.
 */
package com.evtenia.dingdinglaoshi.bean;

/**
 * What the course preview dialog shows before a course is published.
 */
public class CourseConfirmInfo {
    private String title;
    /**
     * Both prices are already Strings, so any number formatting must happen before construction,
     * unlike CourseLocalInfo, which keeps prices as doubles.
     */
    private String coursePrice;
    private String replayPrice;
    private String gradeAndSubject;
    private String outline;
    private String teacher;
    private String introduce;
    private String knowledge;

    /**
     * All eight parameters are Strings, so two swapped arguments still compile but show the wrong
     * text. The order is title, coursePrice, replayPrice, gradeAndSubject, outline, teacher,
     * introduce, knowledge.
     */
    public CourseConfirmInfo(String title, String coursePrice, String replayPrice, String gradeAndSubject,
                             String outline, String teacher, String introduce, String knowledge) {
        this.title = title;
        this.coursePrice = coursePrice;
        this.replayPrice = replayPrice;
        this.gradeAndSubject = gradeAndSubject;
        this.outline = outline;
        this.teacher = teacher;
        this.introduce = introduce;
        this.knowledge = knowledge;
    }

    public String getTitle() {
        return title;
    }

    public String getCoursePrice() {
        return coursePrice;
    }

    public String getReplayPrice() {
        return replayPrice;
    }

    public String getGradeAndSubject() {
        return gradeAndSubject;
    }

    public String getOutline() {
        return outline;
    }

    public String getTeacher() {
        return teacher;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getKnowledge() {
        return knowledge;
    }
}
