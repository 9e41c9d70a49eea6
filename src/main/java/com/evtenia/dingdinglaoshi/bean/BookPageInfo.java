package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a book: its image and size in pixels, the exams framed on it and the exam
 * that runs on from the previous page.
 */
public class BookPageInfo implements Serializable {
    private int page_number;
    private String imgurl;
    private int width;
    private int height;
    private List<ExamInfo> exam_list;
    private ExamInfo crosspage_exam;

    public int getPage_number() {
        return page_number;
    }

    public String getImgurl() {
        return imgurl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<ExamInfo> getExam_list() {
        return exam_list;
    }

    public void setExam_list(List<ExamInfo> exam_list) {
        this.exam_list = exam_list;
    }

    public ExamInfo getCrosspage_exam() {
        return crosspage_exam;
    }
}
