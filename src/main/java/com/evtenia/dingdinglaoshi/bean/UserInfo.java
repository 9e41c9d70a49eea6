/*
 * Serializable account record. It holds identity fields (id, user_id, login_name, nick_name,
 * real_name, sex), a role plus a roles list, time values as strings, an icon URL, jpushid, wx_id
 * and yx_token, and a StudentInfo. Int fields such as push, has_membership, trail_count and
 * conference_status read 0 until set. UserDetailInfo extends this class, so any field added or
 * changed here is also part of that subclass.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable{

    private String flag;
    private int total_length;
    private int conference_status;
    /**
     * createtime, updatetime and lastlogin are strings, and no parsing or format check happens
     * here.
     */
    private String createtime;
    private String ico_url;
    /**
     * id is an int and user_id is a String; the two are set separately, and nothing here keeps
     * them in step.
     */
    private int id;
    private String jpushid;
    private String lastlogin;
    private String login_name;
    private String nick_name;
    private int push;
    private String real_name;
    /**
     * role and roles are independent, so setting one does not update the other.
     */
    private String role;
    /**
     * roles is stored and returned by reference, so outside edits to the list are seen here.
     */
    private List<String> roles;
    private String sex;
    private String updatetime;
    private String user_id;
    private String wx_id;
    private String yx_token;
    /**
     * StudentInfo must be serializable as well, because it is written along with this object under
     * Java serialisation.
     */
    private StudentInfo student_info;
    private int has_membership;
    /**
     * TryoutBean also has a trail_count; the two fields have no link between them.
     */
    private int trail_count;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getTotal_length() {
        return total_length;
    }

    public void setTotal_length(int total_length) {
        this.total_length = total_length;
    }

    public String getWx_id() {
        return wx_id;
    }

    public void setWx_id(String wx_id) {
        this.wx_id = wx_id;
    }

    public int getConference_status() {
        return conference_status;
    }

    public void setConference_status(int conference_status) {
        this.conference_status = conference_status;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getIco_url() {
        return ico_url;
    }

    public void setIco_url(String ico_url) {
        this.ico_url = ico_url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJpushid() {
        return jpushid;
    }

    public void setJpushid(String jpushid) {
        this.jpushid = jpushid;
    }

    public String getLastlogin() {
        return lastlogin;
    }

    public void setLastlogin(String lastlogin) {
        this.lastlogin = lastlogin;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getNick_name() {
        return nick_name;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public int getPush() {
        return push;
    }

    public void setPush(int push) {
        this.push = push;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getYx_token() {
        return yx_token;
    }

    public void setYx_token(String yx_token) {
        this.yx_token = yx_token;
    }

    public StudentInfo getStudent_info() {
        return student_info;
    }

    public void setStudent_info(StudentInfo student_info) {
        this.student_info = student_info;
    }

    public int getHas_membership() {
        return has_membership;
    }

    public void setHas_membership(int has_membership) {
        this.has_membership = has_membership;
    }

    public int getTrail_count() {
        return trail_count;
    }

    public void setTrail_count(int trail_count) {
        this.trail_count = trail_count;
    }
}
