/*
 * Holds one chapter's fields behind getters only, with no setters or constructor that takes
 * values, so every field reads 0 or null until filled from outside.
 */
package com.evtenia.dingdinglaoshi.bean;

/**
 * A chapter or unit of a book (ChapterListBean.childer_chapters). has_child is 1 when it has sub-chapters.
 */
public class ChapterInfo {
    private int id;
    private String chapter_name;
    private String chapter_title;
    private int has_child;
    private int child_chapter_numbers;
    /**
     * Two separate counts of entries with and without a record; neither is computed from the other
     * or from child_chapter_numbers here.
     */
    private int has_record_number;
    private int not_record_number;

    public int getId() {
        return id;
    }

    public String getChapter_name() {
        return chapter_name;
    }

    public String getChapter_title() {
        return chapter_title;
    }

    public int getHas_child() {
        return has_child;
    }

    public int getChild_chapter_numbers() {
        return child_chapter_numbers;
    }

    public int getHas_record_number() {
        return has_record_number;
    }

    public int getNot_record_number() {
        return not_record_number;
    }
}
