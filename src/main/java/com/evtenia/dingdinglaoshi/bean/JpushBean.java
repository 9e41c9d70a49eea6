package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The extra JSON of a push notification: what happened and which book, exam or course it is about.
 */
public class JpushBean {
    private String type;
    private int id;
    private int book_id;
    @SerializedName("lesson_group_id")
    private int lessonGroupId;

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public int getBook_id() {
        return book_id;
    }

    public int getLessonGroupId() {
        return lessonGroupId;
    }
}
