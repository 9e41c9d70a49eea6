/*
 * Carries one whiteboard event from sender to receiver: the sender sets type and the fields that
 * event needs, and the receiver reads them back through the getters. Fields an event doesn't fill
 * keep 0, 0.0 or null. The four transform fields can be filled in one step from a
 * CoachImageOperation through setImageInfo.
 */
package com.evtenia.dingdinglaoshi.bean;

/**
 * The whiteboard message exchanged over IM: type says what happened, the other fields carry its data.
 */
public class CoachMessage {
    /**
     * im_type and drawing_id have setters but no getters in this class, so they are only written
     * here.
     */
    private String im_type;
    private int type;
    private String fromid;
    private String userid;
    private String drawing_id;
    private String message;
    private String name;
    private String role;
    private int page;
    /**
     * permit has no setter, so a message built locally carries 0 here unless it is filled from
     * outside.
     */
    private int permit;
    private int degree;
    private double scale;
    private double translateX;
    private double translateY;

    public void setIm_type(String im_type) {
        this.im_type = im_type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setDrawing_id(String drawing_id) {
        this.drawing_id = drawing_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPermit() {
        return permit;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getTranslateX() {
        return translateX;
    }

    public void setTranslateX(double translateX) {
        this.translateX = translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public void setTranslateY(double translateY) {
        this.translateY = translateY;
    }

    /**
     * Carries an image transform: its degree, scale and offsets.
     */
    public void setImageInfo(CoachImageOperation operation) {
        // A null operation leaves degree, scale and both offsets as they were rather than clearing
        // them.
        if (operation != null) {
            this.degree = operation.getDegree();
            this.scale = operation.getScale();
            this.translateX = operation.getTranslateX();
            this.translateY = operation.getTranslateY();
        }
    }
}
