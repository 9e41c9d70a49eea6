/*
 * Extends UserInfo with more profile data: grade and course, certificate and id image names with
 * small and full URLs, auth_status, province, city, district, school_name and jiao_ling. A
 * parallel authenticate_ group holds the same kinds of values (grade, course, province, city,
 * district, school, jiao_ling) next to auth_l2_status. The plain and authenticate_ versions are
 * stored and set independently, so they can differ, and callers must read the one they need. It
 * also holds three TeacherHonor values (gugan, title, xueke) and a list of OtherHonor. Every
 * member is a plain field with a getter and setter, and nothing is derived or validated.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class UserDetailInfo extends UserInfo{

    /**
     * grade is an int here, while ScreenInfo keeps grade as a String name, so the two cannot be
     * compared without conversion.
     */
    private int grade;
    private String course;
    /**
     * certheadimg, certsmall and idsmall sit beside their URL fields, but nothing links a name to
     * its URLs, so setting one leaves the others unchanged.
     */
    private String certheadimg;
    private String certheadurl;
    private String certheadsmallurl;
    private String certsmall;
    private String certsmallurl;
    private String certurl;
    private String idsmall;
    private String idsmallurl;
    private String idurl;
    /**
     * auth_status and auth_l2_status are bare ints whose values this class does not define or
     * check.
     */
    private int auth_status;
    private String city;
    private String district;
    private String province;
    private int jiao_ling;
    private String school_name;

    /**
     * Each authenticate_ field pairs with a plain field above, for example authenticate_grade with
     * grade and authenticate_city with city. Neither field is copied into the other.
     */
    private int auth_l2_status;
    private String authenticate_city;
    private String authenticate_course;
    private String authenticate_district;
    private int authenticate_grade;
    private int authenticate_jiao_ling;
    private String authenticate_province;
    private String authenticate_school;
    /**
     * byb_jiao_ling is a third int beside jiao_ling and authenticate_jiao_ling, and each is set on
     * its own.
     */
    private int byb_jiao_ling;
    /**
     * UserInfo implements Serializable, so this subclass does too. TeacherHonor and OtherHonor
     * must therefore be serializable for an instance to be written out.
     */
    private TeacherHonor gugan;
    /**
     * title is a single TeacherHonor, not a list of strings as in ScreenInfo.
     */
    private TeacherHonor title;
    private TeacherHonor xueke;
    /**
     * other is null until set, so callers must check it before iterating.
     */
    private List<OtherHonor> other;

    public int getAuthenticate_grade() {
        return authenticate_grade;
    }

    public void setAuthenticate_grade(int authenticate_grade) {
        this.authenticate_grade = authenticate_grade;
    }

    public int getAuthenticate_jiao_ling() {
        return authenticate_jiao_ling;
    }

    public void setAuthenticate_jiao_ling(int authenticate_jiao_ling) {
        this.authenticate_jiao_ling = authenticate_jiao_ling;
    }

    public String getAuthenticate_course() {
        return authenticate_course;
    }

    public void setAuthenticate_course(String authenticate_course) {
        this.authenticate_course = authenticate_course;
    }

    public String getAuthenticate_province() {
        return authenticate_province;
    }

    public void setAuthenticate_province(String authenticate_province) {
        this.authenticate_province = authenticate_province;
    }

    public String getAuthenticate_city() {
        return authenticate_city;
    }

    public void setAuthenticate_city(String authenticate_city) {
        this.authenticate_city = authenticate_city;
    }

    public String getAuthenticate_district() {
        return authenticate_district;
    }

    public void setAuthenticate_district(String authenticate_district) {
        this.authenticate_district = authenticate_district;
    }

    public String getAuthenticate_school() {
        return authenticate_school;
    }

    public void setAuthenticate_school(String authenticate_school) {
        this.authenticate_school = authenticate_school;
    }

    /**
     * Returns the plain grade, not authenticate_grade; the two may hold different values.
     */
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

    public String getCertheadimg() {
        return certheadimg;
    }

    public void setCertheadimg(String certheadimg) {
        this.certheadimg = certheadimg;
    }

    public String getCertheadurl() {
        return certheadurl;
    }

    public void setCertheadurl(String certheadurl) {
        this.certheadurl = certheadurl;
    }

    public String getCertheadsmallurl() {
        return certheadsmallurl;
    }

    public void setCertheadsmallurl(String certheadsmallurl) {
        this.certheadsmallurl = certheadsmallurl;
    }

    public String getCertsmall() {
        return certsmall;
    }

    public void setCertsmall(String certsmall) {
        this.certsmall = certsmall;
    }

    public String getCertsmallurl() {
        return certsmallurl;
    }

    public void setCertsmallurl(String certsmallurl) {
        this.certsmallurl = certsmallurl;
    }

    public String getCerturl() {
        return certurl;
    }

    public void setCerturl(String certurl) {
        this.certurl = certurl;
    }

    public String getIdsmall() {
        return idsmall;
    }

    public void setIdsmall(String idsmall) {
        this.idsmall = idsmall;
    }

    public String getIdsmallurl() {
        return idsmallurl;
    }

    public void setIdsmallurl(String idsmallurl) {
        this.idsmallurl = idsmallurl;
    }

    public String getIdurl() {
        return idurl;
    }

    public void setIdurl(String idurl) {
        this.idurl = idurl;
    }

    public int getAuth_status() {
        return auth_status;
    }

    public void setAuth_status(int auth_status) {
        this.auth_status = auth_status;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * Returns only the plain jiao_ling; authenticate_jiao_ling and byb_jiao_ling have their own
     * getters.
     */
    public int getJiao_ling() {
        return jiao_ling;
    }

    public void setJiao_ling(int jiao_ling) {
        this.jiao_ling = jiao_ling;
    }

    public String getSchool_name() {
        return school_name;
    }

    public void setSchool_name(String school_name) {
        this.school_name = school_name;
    }

    public int getAuth_l2_status() {
        return auth_l2_status;
    }

    public void setAuth_l2_status(int auth_l2_status) {
        this.auth_l2_status = auth_l2_status;
    }

    public int getByb_jiao_ling() {
        return byb_jiao_ling;
    }

    public void setByb_jiao_ling(int byb_jiao_ling) {
        this.byb_jiao_ling = byb_jiao_ling;
    }

    public TeacherHonor getGugan() {
        return gugan;
    }

    public void setGugan(TeacherHonor gugan) {
        this.gugan = gugan;
    }

    public TeacherHonor getTitle() {
        return title;
    }

    public void setTitle(TeacherHonor title) {
        this.title = title;
    }

    public TeacherHonor getXueke() {
        return xueke;
    }

    public void setXueke(TeacherHonor xueke) {
        this.xueke = xueke;
    }

    public List<OtherHonor> getOther() {
        return other;
    }

    public void setOther(List<OtherHonor> other) {
        this.other = other;
    }
}
