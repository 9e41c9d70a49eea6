/*
 * Serializable book record parsed with Gson: fields marked @SerializedName read the named keys,
 * and the rest map by their own names. Identity rests on the id field alone, which both equals and
 * hashCode use. Collections therefore treat two records with the same id as one book.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class BookInfo implements Serializable {
    private String bookname;
    private String course;
    private int id;
    private String coverurl;
    private String coversmallurl;
    private int grade;
    private String author;
    private String publisher;
    private String cover_image_id ;
    private String uploader ;
    private int has_child;
    private int copyright_status;
    @SerializedName("exam_number")
    private int examNumber;
    /**
     * Starts at 1, so a record built through the no-argument constructor keeps 1 when the data
     * carries no status value.
     */
    private int status = 1;

    @SerializedName("supporter_count")
    private int supporterCount;

    @SerializedName("already_support")
    private boolean alreadySupport;

    /**
     * Compares id only and ignores bookname, price, book_id and every other field, so two records
     * with id 7 but different titles are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and rejects null, so equals(null) returns false.
        if (!(o instanceof BookInfo)) {
            return false;
        }
        BookInfo bookInfo = (BookInfo) o;
        return id == bookInfo.id;
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent; for id 7,
        // Objects.hash gives 31 + 7 = 38.
        return Objects.hash(id);
    }

    public boolean isAlreadySupport() {
        return alreadySupport;
    }

    public void setAlreadySupport(boolean alreadySupport) {
        this.alreadySupport = alreadySupport;
    }

    public int getSupporterCount() {
        return supporterCount;
    }

    public void setSupporterCount(int supporterCount) {
        this.supporterCount = supporterCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getExamNumber() {
        return examNumber;
    }

    public void setExamNumber(int examNumber) {
        this.examNumber = examNumber;
    }

    public int getCopyright_status() {
        return copyright_status;
    }

    public void setCopyright_status(int copyright_status) {
        this.copyright_status = copyright_status;
    }

    public int getHas_child() {
        return has_child;
    }

    public void setHas_child(int has_child) {
        this.has_child = has_child;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    /**
     * The price is held as a String, so any arithmetic needs parsing by the caller.
     */
    private String price;
    private int is_focuse;
    private int bought;
    /**
     * book_id is a value separate from id and plays no part in equality.
     */
    private int book_id;
    /**
     * No range is enforced on percent here.
     */
    private double percent;
    /**
     * Java serialization of a BookInfo succeeds only if this list and its ProAndCity elements are
     * serializable as well.
     */
    private List<ProAndCity> area;

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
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

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCoverurl() {
        return coverurl;
    }

    public void setCoverurl(String coverurl) {
        this.coverurl = coverurl;
    }

    public String getCoversmallurl() {
        return coversmallurl;
    }

    public void setCoversmallurl(String coversmallurl) {
        this.coversmallurl = coversmallurl;
    }

    public String getCover_image_id() {
        return cover_image_id;
    }

    public void setCover_image_id(String cover_image_id) {
        this.cover_image_id = cover_image_id;
    }


    public List<ProAndCity> getArea() {
        return area;
    }

    public void setArea(List<ProAndCity> area) {
        this.area = area;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }


    public int getBought() {
        return bought;
    }

    public void setBought(int bought) {
        this.bought = bought;
    }

    public int getBook_id() {
        return book_id;
    }

    public void setBook_id(int book_id) {
        this.book_id = book_id;
    }

    public int getIs_focuse() {
        return is_focuse;
    }

    public void setIs_focuse(int is_focuse) {
        this.is_focuse = is_focuse;
    }


    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
