/*
 * Describes one request record: book and chapter IDs, has_record and has_request int flags, the
 * requester's ID, name and header, attached images, course, grade and request time. Identity is
 * the pair of book_id and id, since equals and hashCode use only those two. Lists, sets and maps
 * therefore treat requests with equal pairs as the same item, and the two-argument constructor
 * builds exactly such a key.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class RequestExam {
    private int book_id;
    private int chapter_id;
    /**
     * has_record and has_request are plain ints, and nothing here restricts them to 0 and 1.
     */
    private int has_record;
    private int has_request;
    private int id;
    private String requester_header;
    private String requester_id;
    private String requester_name;
    private List<BaseImageInfo> image;
    private String course;
    private int grade;
    private String request_time;

    public RequestExam() {
    }

    /**
     * Fills only the two fields that equals and hashCode read, so the result can be used to find
     * or remove a matching request in a collection; every other field stays null or 0.
     */
    public RequestExam(int book_id, int id) {
        this.book_id = book_id;
        this.id = id;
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

    public int getHas_record() {
        return has_record;
    }

    public void setHas_record(int has_record) {
        this.has_record = has_record;
    }

    public int getHas_request() {
        return has_request;
    }

    public void setHas_request(int has_request) {
        this.has_request = has_request;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRequester_header() {
        return requester_header;
    }

    public void setRequester_header(String requester_header) {
        this.requester_header = requester_header;
    }

    public String getRequester_id() {
        return requester_id;
    }

    public void setRequester_id(String requester_id) {
        this.requester_id = requester_id;
    }

    public String getRequester_name() {
        return requester_name;
    }

    public void setRequester_name(String requester_name) {
        this.requester_name = requester_name;
    }

    public List<BaseImageInfo> getImage() {
        return image;
    }

    public void setImage(List<BaseImageInfo> image) {
        this.image = image;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getRequest_time() {
        return request_time;
    }

    public void setRequest_time(String request_time) {
        this.request_time = request_time;
    }

    @Override
    public String toString() {
        return "RequestExam{" +
                "book_id=" + book_id +
                ", chapter_id=" + chapter_id +
                ", has_record=" + has_record +
                ", has_request=" + has_request +
                ", id=" + id +
                ", requester_header='" + requester_header + '\'' +
                ", requester_id='" + requester_id + '\'' +
                ", requester_name='" + requester_name + '\'' +
                ", image=" + image +
                ", course='" + course + '\'' +
                ", grade=" + grade +
                ", request_time='" + request_time + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestExam)) return false;

        RequestExam that = (RequestExam) o;

        if (book_id != that.book_id) return false;
        return id == that.id;

    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals using the usual 31 multiplier; for book_id 3 and
        // id 7 the hash is 31 * 3 + 7 = 100. Large values may overflow int, which changes only the
        // hash, not equality.
        int result = book_id;
        result = 31 * result + id;
        return result;
    }
}
