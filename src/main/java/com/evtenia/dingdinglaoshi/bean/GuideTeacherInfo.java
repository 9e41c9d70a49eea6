/*
 * Carries one teacher's profile: certificate image URLs, region, honors, a follower list,
 * conference and guidance statistics, a live channel, a subscription and personal details, all as
 * plain fields with getters and setters. It implements Serializable, so serializing an instance
 * also writes each nested object it holds, namely OtherHonor, TeacherHonor, LiveChannel and
 * SubscribeInfo. Equality and hashing rest only on user_id, so two instances with the same user_id
 * but different statistics count as one teacher.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;
import java.util.List;

public class GuideTeacherInfo implements Serializable {
  /**
   * The integer counters and flags have no range check and default to 0 when absent.
   */
  private int byb_jiao_ling;
  /**
   * The two URL strings are stored separately, and nothing here derives one from the other.
   */
  private String certurl;
  private String certsmallurl;
  private int jiao_ling;
  private String province;
  private String city;
  private String district;
  /**
   * The list reference is kept as given, so a caller that changes the returned list also changes
   * this object.
   */
  private List<OtherHonor> other;

  public List<OtherHonor> getOther() {
    return other;
  }

  public void setOther(List<OtherHonor> other) {
    this.other = other;
  }

  public int getByb_jiao_ling() {
    return byb_jiao_ling;
  }

  public void setByb_jiao_ling(int byb_jiao_ling) {
    this.byb_jiao_ling = byb_jiao_ling;
  }

  public String getCerturl() {
    return certurl;
  }

  public void setCerturl(String certurl) {
    this.certurl = certurl;
  }

  public String getCertsmallurl() {
    return certsmallurl;
  }

  public void setCertsmallurl(String certsmallurl) {
    this.certsmallurl = certsmallurl;
  }

  public List<String> getFollower() {
    return follower;
  }

  public void setFollower(List<String> follower) {
    this.follower = follower;
  }

  /**
   * The conference score is a double, while guide_student_evaluate below is a float. Each getter
   * returns exactly the stored value.
   */
  public double getAvg_conference_score() {
    return avg_conference_score;
  }

  public void setAvg_conference_score(double avg_conference_score) {
    this.avg_conference_score = avg_conference_score;
  }

  public int getTotal_conference_times() {
    return total_conference_times;
  }

  public void setTotal_conference_times(int total_conference_times) {
    this.total_conference_times = total_conference_times;
  }


  /**
   * These fields sit after their accessors, which Java allows, and they still default to null, 0.0
   * and 0.
   */
  private List<String> follower;
  private double avg_conference_score;
  private int total_conference_times;

  public int getJiao_ling() {
    return jiao_ling;
  }

  public void setJiao_ling(int jiao_ling) {
    this.jiao_ling = jiao_ling;
  }

  public String getProvince() {
    return province;
  }

  public void setProvince(String province) {
    this.province = province;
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

  public int getAuth_l2_status() {
    return auth_l2_status;
  }

  public void setAuth_l2_status(int auth_l2_status) {
    this.auth_l2_status = auth_l2_status;
  }

  public TeacherHonor getTitle() {
    return title;
  }

  public void setTitle(TeacherHonor title) {
    this.title = title;
  }

  public TeacherHonor getGugan() {
    return gugan;
  }

  public void setGugan(TeacherHonor gugan) {
    this.gugan = gugan;
  }

  public TeacherHonor getXueke() {
    return xueke;
  }

  public void setXueke(TeacherHonor xueke) {
    this.xueke = xueke;
  }

  public int getGrade() {
    return grade;
  }

  public void setGrade(int grade) {
    this.grade = grade;
  }

  private int auth_l2_status;
  /**
   * These are three separate TeacherHonor objects. Each may be null on its own, and nothing here
   * checks them.
   */
  private TeacherHonor title;
  private TeacherHonor gugan;
  private TeacherHonor xueke;
  private int grade;

  public int getConference_status() {
    return conference_status;
  }

  public void setConference_status(int conference_status) {
    this.conference_status = conference_status;
  }

  public boolean isIf_followed() {
    return if_followed;
  }

  public void setIf_followed(boolean if_followed) {
    this.if_followed = if_followed;
  }

  public LiveChannel getChannel() {
    return channel;
  }

  public void setChannel(LiveChannel channel) {
    this.channel = channel;
  }

  public String getUser_id() {
    return user_id;
  }

  public void setUser_id(String user_id) {
    this.user_id = user_id;
  }

  public int getGuide_times() {
    return guide_times;
  }

  public void setGuide_times(int guide_times) {
    this.guide_times = guide_times;
  }

  /**
   * Reads the field directly and returns false when it was never set.
   */
  public boolean is_master() {
    return is_master;
  }

  public void setIs_master(boolean is_master) {
    this.is_master = is_master;
  }

  public int getTeach_years() {
    return teach_years;
  }

  public void setTeach_years(int teach_years) {
    this.teach_years = teach_years;
  }

  public List<String> getKnowledges() {
    return knowledges;
  }

  public void setKnowledges(List<String> knowledges) {
    this.knowledges = knowledges;
  }

  public String getArea() {
    return area;
  }

  public void setArea(String area) {
    this.area = area;
  }

  /**
   * Like is_master, this returns the raw field, which is false by default.
   */
  public boolean is_recommend() {
    return is_recommend;
  }

  public void setIs_recommend(boolean is_recommend) {
    this.is_recommend = is_recommend;
  }

  public String getRecommend_reason() {
    return recommend_reason;
  }

  public void setRecommend_reason(String recommend_reason) {
    this.recommend_reason = recommend_reason;
  }

  /**
   * Returns the stored SubscribeInfo reference, or null if it was never set.
   */
  public SubscribeInfo getSubscribe() {
    return subscribe;
  }

  public void setSubscribe(SubscribeInfo subscribe) {
    this.subscribe = subscribe;
  }

  /**
   * Unlike user_id, id takes no part in equals or hashCode, so two records with different ids but
   * the same user_id are equal.
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getIco_url() {
    return ico_url;
  }

  public void setIco_url(String ico_url) {
    this.ico_url = ico_url;
  }

  public String getReal_name() {
    return real_name;
  }

  public void setReal_name(String real_name) {
    this.real_name = real_name;
  }

  public String getSchool_id() {
    return school_id;
  }

  public void setSchool_id(String school_id) {
    this.school_id = school_id;
  }

  public String getSchool_name() {
    return school_name;
  }

  public void setSchool_name(String school_name) {
    this.school_name = school_name;
  }

  public String getCourse() {
    return course;
  }

  public void setCourse(String course) {
    this.course = course;
  }

  public List<String> getTeach_grade() {
    return teach_grade;
  }

  public void setTeach_grade(List<String> teach_grade) {
    this.teach_grade = teach_grade;
  }

  public String getSex() {
    return sex;
  }

  public void setSex(String sex) {
    this.sex = sex;
  }

  public String getProfessional_title() {
    return professional_title;
  }

  public void setProfessional_title(String professional_title) {
    this.professional_title = professional_title;
  }

  public List<String> getHonorary_titles() {
    return honorary_titles;
  }

  public void setHonorary_titles(List<String> honorary_titles) {
    this.honorary_titles = honorary_titles;
  }

  /**
   * These fields are grouped away from their accessors. channel, subscribe and the lists are
   * references that are returned as stored.
   */
  private LiveChannel channel;
  private String user_id;
  private int conference_status;
  private boolean if_followed;
  private int guide_times;
  private boolean is_master;
  private int teach_years;
  private List<String> knowledges;
  private String area;
  private boolean is_recommend;
  private String recommend_reason;
  private SubscribeInfo subscribe;
  private String id;
  private String ico_url;
  private String real_name;
  private String school_id;
  private String school_name;
  private String course;
  private List<String> teach_grade;
  private String sex;
  private String professional_title;
  private List<String> honorary_titles;
  /**
   * Stored as a float with single precision, so a value such as 4.7 is held as the nearest float,
   * about 4.6999998.
   */
  private float guide_student_evaluate;
  private int guide_student_count;
  private int total_length;

  public float getGuide_student_evaluate() {
    return guide_student_evaluate;
  }

  public void setGuide_student_evaluate(float guide_student_evaluate) {
    this.guide_student_evaluate = guide_student_evaluate;
  }

  public int getGuide_student_count() {
    return guide_student_count;
  }

  public void setGuide_student_count(int guide_student_count) {
    this.guide_student_count = guide_student_count;
  }

  public int getTotal_length() {
    return total_length;
  }

  public void setTotal_length(int total_length) {
    this.total_length = total_length;
  }

  /**
   * Another int status field, declared last. Like the others, it is 0 until set.
   */
  private int guide_status;

  public int getGuide_status() {
    return guide_status;
  }

  public void setGuide_status(int guide_status) {
    this.guide_status = guide_status;
  }

  /**
   * Null-safe on user_id: two instances that both lack a user_id are equal, while a null and a
   * non-null user_id are not.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof GuideTeacherInfo)) return false;

    GuideTeacherInfo that = (GuideTeacherInfo) o;

    // With user_id "t1" on both sides this evaluates "t1".equals("t1"), which is true whatever the
    // other fields hold.
    return user_id != null ? user_id.equals(that.user_id) : that.user_id == null;

  }

  /**
   * Matches equals by hashing only user_id, with 0 for null, so instances used in a HashSet or as
   * HashMap keys collapse by user_id.
   */
  @Override
  public int hashCode() {
    return user_id != null ? user_id.hashCode() : 0;
  }
}
