package com.evtenia.dingdinglaoshi.bean;

/**
 * An exam with its recording (ExamDetailBean.exam, ExamShareBean.exam): an ExamInfo plus the
 * uploader's head image.
 */
public class ExamDetailInfo extends ExamInfo {
    private String uploader_header;

    public String getUploader_header() {
        return uploader_header;
    }
}
