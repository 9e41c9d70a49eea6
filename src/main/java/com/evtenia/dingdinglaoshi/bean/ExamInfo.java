/*
 * Holds one exam entry: book, chapter and page numbers, images, two integer coordinate lists,
 * uploader fields and an audio URL. A copy constructor builds a duplicate that gets fresh
 * coordinate lists but shares the image list with its source. Identity rests on four numbers only
 * (book_id, chapter_id, page_number and id), so equals and hashCode ignore every other field.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExamInfo implements Serializable {
    private int has_request;

    public int getHas_request() {
        return has_request;
    }

    public void setHas_request(int has_request) {
        this.has_request = has_request;
    }


    private int book_id;
    private int chapter_id;
    private int page_number;
    private List<BaseImageInfo> image;
    private int has_record;
    private int id;
    private String drawing_id;
    private int length;
    private String uploader;
    private String uploader_name;
    /**
     * Neither list has a size check here. The copy constructor copies their elements, so a copy
     * can change its lists without affecting the source.
     */
    private List<Integer> upleft;
    private List<Integer> downright;
    private int crosspage;

    public String getLessonaudio_url() {
        return lessonaudio_url;
    }

    public void setLessonaudio_url(String lessonaudio_url) {
        this.lessonaudio_url = lessonaudio_url;
    }

    private String lessonaudio_url;

    public ExamInfo() {
    }

    /**
     * A null argument leaves every field at its default (0 or null), which gives the same state as
     * the no-argument constructor.
     */
    public ExamInfo(ExamInfo knowledgeInfo) {
        if (knowledgeInfo != null) {
            this.book_id = knowledgeInfo.book_id;
            this.chapter_id = knowledgeInfo.chapter_id;
            this.page_number = knowledgeInfo.page_number;
            // Only the reference is copied, so the new object and its source share one image list.
            this.image = knowledgeInfo.image;
            this.has_record = knowledgeInfo.has_record;
            this.has_request = knowledgeInfo.has_request;
            this.id = knowledgeInfo.id;
            this.drawing_id = knowledgeInfo.drawing_id;
            this.length = knowledgeInfo.length;
            this.uploader = knowledgeInfo.uploader;
            this.uploader_name = knowledgeInfo.uploader_name;

            // Unlike image, each coordinate list gets a new ArrayList. A null source list becomes
            // an empty list rather than null, so a copy never has a null upleft or downright.
            this.upleft = new ArrayList<Integer>();
            if (knowledgeInfo.upleft != null)
                this.upleft.addAll(knowledgeInfo.upleft);
            this.downright = new ArrayList<Integer>();
            if (knowledgeInfo.downright != null)
                this.downright.addAll(knowledgeInfo.downright);

            this.crosspage = knowledgeInfo.crosspage;
            this.lessonaudio_url = knowledgeInfo.lessonaudio_url;
        }
    }

    public int getBook_id() {
        return book_id;
    }

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public int getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(int chapter_id) {
        this.chapter_id = chapter_id;
    }

    public int getPage_number() {
        return page_number;
    }

    public void setPage_number(int page_number) {
        this.page_number = page_number;
    }

    public List<BaseImageInfo> getImage() {
        return image;
    }

    public void setImage(List<BaseImageInfo> image) {
        this.image = image;
    }

    public int getHas_record() {
        return has_record;
    }

    public void setHas_record(int has_record) {
        this.has_record = has_record;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDrawing_id() {
        return drawing_id;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getUploader_name() {
        return uploader_name;
    }

    public void setUploader_name(String uploader_name) {
        this.uploader_name = uploader_name;
    }

    public List<Integer> getUpleft() {
        return upleft;
    }

    public void setUpleft(List<Integer> upleft) {
        this.upleft = upleft;
    }

    public List<Integer> getDownright() {
        return downright;
    }

    public void setDownright(List<Integer> downright) {
        this.downright = downright;
    }

    public int getCrosspage() {
        return crosspage;
    }

    public void setCrosspage(int crosspage) {
        this.crosspage = crosspage;
    }

    /**
     * Two entries with equal book_id, chapter_id, page_number and id are equal even if drawing_id,
     * image or the coordinates differ. A HashSet therefore keeps only the first of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExamInfo)) return false;
        ExamInfo that = (ExamInfo) o;
        return book_id == that.book_id &&
                chapter_id == that.chapter_id &&
                page_number == that.page_number &&
                id == that.id;
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(book_id, chapter_id, page_number, id);
    }
}
