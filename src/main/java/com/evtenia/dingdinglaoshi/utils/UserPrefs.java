/*
 * Keeps the signed-in user's profile, saved credentials, VIP course list, teacher certification
 * and honors, a draft course and assorted app flags in the default SharedPreferences, behind one
 * eagerly created instance. saveUserInfo spreads a UserDetailInfo over many keys, partly through
 * the certificate and honor setters, and clearUserInfo resets the same keys through their matching
 * reset helpers. Lists and maps are written as JSON text through GsonUtils and parsed back with
 * Gson, and a parse failure is swallowed so the reader falls back to an empty or null result.
 * Every write calls commit() on its own editor, so each setter is a separate synchronous disk
 * write on the calling thread.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.evtenia.dingdinglaoshi.MyApplication;
import com.evtenia.dingdinglaoshi.bean.CourseLocalInfo;
import com.evtenia.dingdinglaoshi.bean.OtherHonor;
import com.evtenia.dingdinglaoshi.bean.SimpleUserInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherHonor;
import com.evtenia.dingdinglaoshi.bean.UserDetailInfo;
import com.evtenia.dingdinglaoshi.bean.VipCourse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户登录信息
 */
public class UserPrefs {

    public static String finishAction = "com.evtenia.tutorial.finish";
    /**
     * Created when the class is first loaded, so MyApplication.appContext must already be set by
     * then; getDefaultSharedPreferences needs a context to resolve the preferences file.
     */
    private static UserPrefs instance = new UserPrefs();
    private SharedPreferences prefs;

    private UserPrefs() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appContext);
    }

    public static UserPrefs getInstance() {
        return instance;
    }

    /**
     * A null info writes nothing. The first batch goes out in one commit; the helper calls that
     * follow each commit on their own, so another reader can briefly see the base fields updated
     * before the certificate and honor fields.
     */
    public void saveUserInfo(UserDetailInfo info) {
        if (info != null) {
            // class_name, school_district_name and area_name become "" when student_info is null;
            // has_membership is true only when the server value is exactly 1, and auto_login is
            // forced to true on every save. phone_num takes the login name, not a separate phone
            // field.
            prefs.edit()
                    .putInt("id", info.getId())
                    .putString("user_id", info.getUser_id())
                    .putString("real_name", info.getReal_name())
                    .putString("sex", info.getSex())
                    .putString("class_name", info.getStudent_info()==null? "" : info.getStudent_info().getClass_name())
                    .putString("grade", info.getGrade()+"")
                    .putString("school_name", info.getSchool_name())
                    .putString("login_name", info.getLogin_name())
                    .putString("head_img", info.getIco_url())
                    .putString("yx_token", info.getYx_token())
                    .putString("school_district_name", info.getStudent_info()==null ? "" :info.getStudent_info().getSchool_district_name())
                    .putString("area_name", info.getStudent_info()==null? "" : info.getStudent_info().getArea_name())
                    .putString("role", info.getRole())
                    .putString("conference_states", info.getConference_status() +"")
                    .putBoolean("auto_login", true)
                    .putBoolean("has_membership", info.getHas_membership() == 1)
                    .putInt("trail_count", info.getTrail_count())
                     .putString("phone_num", info.getLogin_name())
                    .putString("flag", info.getFlag())
                    .commit();
            // saveDetailExtras writes "grade" and "school_name" again with the same values written
            // just above, alongside the certificate, authenticated-profile and location keys.
            saveDetailExtras(info);
            saveTitleHonor(info.getTitle());
            saveBackboneHonor(info.getGugan());
            saveLeaderHonor(info.getXueke());
            // Other honors are stored as one JSON string; getOtherHonors parses it back into a
            // list.
            setOtherHonor(GsonUtils.toJson(info.getOther()));
            setAuth2Status(info.getAuth_l2_status());
            setGraduatingYears(info.getByb_jiao_ling());
        }
    }

    /**
     * Resets profile, certificate, honor and VIP keys. "user_account" and "auto_login" are left as
     * they are, while "user_password" is emptied, so hasSavedCredentials returns false afterwards.
     */
    public void clearUserInfo() {
        prefs.edit()
                .putInt("id", 0)
                .putString("user_id", "")
                .putString("real_name", "")
                .putString("sex", "")
                .putString("class_name", "")
                .putString("grade", "")
                .putString("school_name", "")
                .putString("login_name", "")
                .putString("head_img", "")
                .putString("yx_token", "")
                .putString("school_district_name", "")
                .putString("area_name", "")
                .putString("role", "")
                .putString("conference_states", "")
                .putString("user_password", "")
                .putBoolean("has_membership", false)
                .putInt("trail_count", 0)
                .putString("phone_num", "")
                .putString("flag", "")
                .commit();
        resetCertInfo();
        resetHonors();
        // Matches what saveVipCourses writes for an empty list, so hasVip and isVipCourse both
        // report false after a logout.
        prefs.edit()
                .putBoolean("has_vip", false)
                .putString("vip_data", "")
                .commit();
    }

    public String getFlag() {
        return prefs.getString("flag", "");
    }

    public String getOperationFlag() {
        // Gives "1" only when the stored flag equals "运营" exactly (the same test as isOperation)
        // and "" otherwise, including when no flag was ever saved.
        return TextUtils.equals("运营", getFlag()) ? "1" : "";
    }

    public void setHasMembership(boolean has) {
        prefs.edit().putBoolean("has_membership", has).commit();
    }

    public void setVipData(String data) {
        prefs.edit().putString("vip_data", data).commit();
    }

    public String getVipData() {
        return prefs.getString("vip_data", "");
    }

    public void setHasVip(boolean hasVip) {
        prefs.edit().putBoolean("has_vip", hasVip).commit();
    }

    public boolean hasVip() {
        return prefs.getBoolean("has_vip", false);
    }

    /**
     * True only when the stored VIP JSON holds an entry whose status is 1 and whose course equals
     * the argument. For example, with [{course "math", status 1}, {course "english", status 0}],
     * "math" gives true and "english" gives false. Empty input, empty stored data and unparseable
     * JSON all give false.
     */
    public boolean isVipCourse(String course) {
        if (TextUtils.isEmpty(course)) {
            return false;
        }
        String vipData = getVipData();
        boolean isVip = false;
        if (!TextUtils.isEmpty(vipData)) {
            try {
                Gson gson = new GsonBuilder().create();
                Type type = new TypeToken<ArrayList<VipCourse>>(){}.getType();
                ArrayList<VipCourse> vipCourses = gson.fromJson(vipData, type);
                if (vipCourses != null && !vipCourses.isEmpty()) {
                    for (VipCourse vip : vipCourses) {
                        if (vip.getStatus() == 1 && TextUtils.equals(vip.getCourse(), course)) {
                            isVip = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        if (isVip) {
            // Logged only on a match, so a false result leaves no log line.
            Logger.logError("当前拥有vip科目" + course);
        }
        return isVip;
    }

    public boolean isOperation() {
        return TextUtils.equals("运营", getFlag());
    }

    /**
     * Returns a fresh list each time. When vip_data is "" Gson yields null and the list stays
     * empty; malformed JSON is caught and also yields an empty list.
     */
    public List<VipCourse> getVipCourses() {
        ArrayList<VipCourse> courses = new ArrayList<>();
        try {
            String vipData = getVipData();
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<ArrayList<VipCourse>>(){}.getType();
            ArrayList<VipCourse> vipCourses = gson.fromJson(vipData, type);
            if (vipCourses != null) {
                courses.addAll(vipCourses);
            }
            return courses;
        } catch (Exception e) {
        }
        return courses;
    }

    /**
     * has_vip is true when at least one course has status 1; e.g. statuses [0, 1, 0] give true and
     * [0, 0] give false, though the whole list is stored either way. A null or empty list clears
     * both keys.
     */
    public void saveVipCourses(List<VipCourse> courses) {
        if (courses != null && !courses.isEmpty()) {
            boolean vip = false;
            for (VipCourse info : courses) {
                if (info.getStatus() == 1) {
                    vip = true;
                    break;
                }
            }
            setHasVip(vip);
            setVipData(GsonUtils.toJson(courses));
        } else {
            setHasVip(false);
            setVipData("");
        }
    }

    public int getTrailCount() {
        return prefs.getInt("trail_count", 0);
    }

    public void setPhoneNum(String phoneNum) {
        prefs.edit().putString("phone_num", phoneNum).commit();
    }

    public String getPhoneNum() {
        return prefs.getString("phone_num", "");
    }

    public boolean isAutoLogin() {
        return prefs.getBoolean("auto_login", false);
    }

    public void setAutoLogin(boolean autoLogin) {
        prefs.edit().putBoolean("auto_login", autoLogin).commit();
    }

    /**
     * phone_num is updated only when TextUtil.isMobileNumber accepts the username; the account and
     * password are stored whatever the username looks like.
     */
    public void saveAccount(String username, String password) {
        if (TextUtil.isMobileNumber(username)) {
            setPhoneNum(username);
        }
        prefs.edit().putString("user_account", username)
                .putString("user_password", password)
                .commit();
    }

    public void setUserPassword(String password) {
        prefs.edit().putString("user_password", password).commit();
    }

    public String getUserAccount() {
        return prefs.getString("user_account", "");
    }

    public String getUserPassword() {
        return prefs.getString("user_password", "");
    }

    /**
     * Needs both the account and the password to be non-empty; clearUserInfo empties only the
     * password, which is enough to make this false.
     */
    public boolean hasSavedCredentials() {
        return (!TextUtils.isEmpty(getUserAccount()) && !TextUtils.isEmpty(getUserPassword()));
    }

    public String getRole() {
        return prefs.getString("role", "");
    }
    /**
     * Case-sensitive comparison, so "teacher" or an empty role counts as not a teacher; this
     * choice also routes setUserState and getCurrentState.
     */
    public boolean isTeacher() {
        return "TEACHER".equals(getRole());
    }

    public String getUserId() {
        return prefs.getString("user_id", "");
    }

    public void setRealName(String name) {
        prefs.edit().putString("real_name", name).commit();
    }

    public String getRealName() {
        return prefs.getString("real_name", "");
    }

    public void setHeadImg(String url) {
        prefs.edit().putString("head_img", url).commit();
    }

    public String getHeadImg() {
        return prefs.getString("head_img", "");
    }

    public void setSex(String sex) {
        prefs.edit().putString("sex", sex).commit();
    }

    public String getSex() {
        return prefs.getString("sex", "");
    }

    public void setGrade(String grade) {
        prefs.edit().putString("grade", grade).commit();
    }

    public String getGrade() {
        return prefs.getString("grade", "");
    }

    /**
     * Parses the stored grade string, e.g. "7" gives 7. An empty string (as left by clearUserInfo)
     * or any non-number fails to parse, prints the stack trace and returns 0.
     */
    public int getGradeInt() {
        int gradeInt = 0;
        try {
            gradeInt = Integer.parseInt(getGrade());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradeInt;
    }

    public void setCourse(String course) {
        prefs.edit().putString("course", course).commit();
    }

    public String getCourse() {
        return prefs.getString("course", "");
    }

    public String getYxToken() {
        return prefs.getString("yx_token", "");
    }

    public void setBaseDataTime(long time) {
        prefs.edit().putLong("base_data_time", time).commit();
    }

    public long getBaseDataTime() {
        return prefs.getLong("base_data_time", 0);
    }


    public boolean isNewVersion() {
        return prefs.getBoolean("new_version", false);
    }

    public void setNewVersion(boolean newVersion) {
        prefs.edit().putBoolean("new_version", newVersion).commit();
    }

    /**
     * The boolean picks both type fields together: true gives im_type "2" and type 100, false
     * gives im_type "1" and type 0. The other fields are read from the currently stored profile.
     */
    public SimpleUserInfo buildSimpleUserInfo(String drawingId, boolean s) {
        SimpleUserInfo info = new SimpleUserInfo();
        info.setId(getUserId());
        info.setGrade(GradeUtils.toChineseGradeNumeral(getGradeInt()));
        info.setHeadImg(getHeadImg());
        info.setName(getRealName());
        info.setSchool(getSchoolName());
        info.setDrawing_id(drawingId);
        info.setIm_type(s ?"2" : "1");
        info.setType(s ? 100 : 0);
        return info;
    }

    /**
     * Builds a login map from the stored user id and the yx_token, which is sent as "passwd";
     * after clearUserInfo both values are "".
     */
    public Map<String, String> getLoginParams() {
        Map<String, String> params = new HashMap<>();
        params.put("login", getUserId());
        params.put("passwd", getYxToken());
        return params;
    }

    public void setHaveTips(boolean isFirst) {
        prefs.edit().putBoolean("have_tips", isFirst).commit();
    }

    public void setDrawingId(String drawingId) {
        prefs.edit().putString("drawing_id", drawingId).commit();
    }

    public String getDrawingId() {
        return prefs.getString("drawing_id", "");
    }

    public void setCoachLength(int length) {
        prefs.edit().putInt("coach_length", length).commit();
    }

    public int getCoachLength() {
        return prefs.getInt("coach_length", 0);
    }

    public void saveScale(int scale) {
        prefs.edit().putInt("scale", scale).commit();
    }

    /**
     * Read-modify-write of the whole JSON list: an empty id is skipped, duplicates are not
     * checked, so adding the same id twice stores it twice.
     */
    public void addKickoffLive(String drawingId) {
        if (!TextUtils.isEmpty(drawingId)) {
            ArrayList<String> ids = getKickoffLiveList();
            ids.add(drawingId);
            prefs.edit().putString("kickoff_live", GsonUtils.toJson(ids)).commit();
        }
    }

    /**
     * Returns a new mutable list on every call; missing or unparseable data gives an empty list,
     * which is why addKickoffLive can append to it directly.
     */
    public ArrayList<String> getKickoffLiveList() {
        ArrayList<String> ids = new ArrayList<>();
        String data = prefs.getString("kickoff_live", "");
        if (!TextUtils.isEmpty(data)) {
            try {
                Gson gson = new GsonBuilder().create();
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                ArrayList<String> newIds = gson.fromJson(data, type);
                if (newIds != null) {
                    ids.addAll(newIds);
                }
            } catch (Exception e) {
            }
        }

        return ids;
    }

    /**
     * Stores the JSON of an empty list rather than removing the key, and getKickoffLiveList
     * returns an empty list for it.
     */
    public void clearKickoffLive() {
        prefs.edit().putString("kickoff_live", GsonUtils.toJson(new ArrayList<String>())).commit();
    }

    public void setChangeGrade(boolean changeGrade) {
        prefs.edit().putBoolean("change_grade", changeGrade).commit();
    }

    public boolean isChangeGrade() {
        return prefs.getBoolean("change_grade", false);
    }

    /**
     * Each setter commits separately. Grade and authenticated grade are turned into strings by
     * concatenation, so an int grade of 7 is stored as "7".
     */
    private void saveDetailExtras(UserDetailInfo info) {
        setCertificateState(info.getAuth_status());
        setCertHeadUrl(info.getCertheadurl());
        setCertHeadSmallUrl(info.getCertheadsmallurl());
        setCertSmallUrl(info.getCertsmallurl());
        setCertUrl(info.getCerturl());
        setIdCardSmallUrl(info.getIdsmallurl());
        setIdCardUrl(info.getIdurl());
        setGrade(info.getGrade()+"");
        setCourse(info.getCourse());
        setJiaoLing(info.getJiao_ling());
        setProvince(info.getProvince());
        setCity(info.getCity());
        setDistrict(info.getDistrict());
        setSchoolName(info.getSchool_name());
        setAuthGrade(info.getAuthenticate_grade()+"");
        setAuthCourse(info.getAuthenticate_course());
        setAuthJiaoLing(info.getAuthenticate_jiao_ling());
        setAuthProvince(info.getAuthenticate_province());
        setAuthCity(info.getAuthenticate_city());
        setAuthDistrict(info.getAuthenticate_district());
        setAuthSchoolName(info.getAuthenticate_school());
    }

    /**
     * Mirrors saveDetailExtras key for key, writing "" for strings and 0 for ints, which also
     * empties "course", "grade" and "school_name".
     */
    private void resetCertInfo() {
        setCertificateState(0);
        setCertHeadUrl("");
        setCertHeadSmallUrl("");
        setCertSmallUrl("");
        setCertUrl("");
        setIdCardSmallUrl("");
        setIdCardUrl("");
        setGrade("");
        setCourse("");
        setJiaoLing(0);
        setProvince("");
        setCity("");
        setDistrict("");
        setSchoolName("");
        setAuthGrade("");
        setAuthCourse("");
        setAuthJiaoLing(0);
        setAuthProvince("");
        setAuthCity("");
        setAuthDistrict("");
        setAuthSchoolName("");
    }

    /**
     * Saving a freshly made TeacherHonor overwrites all three honor slots with whatever an empty
     * TeacherHonor reports, instead of leaving the previous user's values.
     */
    private void resetHonors() {
        setAuth2Status(0);
        setGraduatingYears(0);
        setOtherHonor("");
        saveBackboneHonor(new TeacherHonor());
        saveTitleHonor(new TeacherHonor());
        saveLeaderHonor(new TeacherHonor());
    }

    public int getCertificateState() {
        return prefs.getInt("certificate_state", 0);
    }

    public void setCertificateState(int state) {
        prefs.edit().putInt("certificate_state", state).commit();
    }

    public void setCertHeadSmallUrl(String url) {
        prefs.edit().putString("certheadsmallurl", url).commit();
    }

    public String getCertHeadSmallUrl() {
        return prefs.getString("certheadsmallurl", "");
    }

    public void setCertHeadUrl(String url) {
        prefs.edit().putString("certheadurl", url).commit();
    }

    public String getCertHeadUrl() {
        return prefs.getString("certheadurl", "");
    }

    public  String getIdCardSmallUrl() {
        return prefs.getString("idcardsmallurl", "");
    }

    public String getIdCardUrl() {
        return prefs.getString("idcardurl", "");
    }

    public void setIdCardSmallUrl(String url) {
        prefs.edit().putString("idcardsmallurl", url).commit();
    }

    public void setIdCardUrl(String url) {
        prefs.edit().putString("idcardurl", url).commit();
    }

    public String getCertUrl() {
        return prefs.getString("certurl", "");
    }

    public void setCertSmallUrl(String url) {
        prefs.edit().putString("certsmallurl", url).commit();
    }

    public void setCertUrl(String url) {
        prefs.edit().putString("certurl", url).commit();
    }

    public void setJiaoLing(int jiaoLing) {
        prefs.edit().putInt("jiao_ling", jiaoLing).commit();
    }

    public void setCity(String city) {
        prefs.edit().putString("city", city).commit();
    }

    public String getCity() {
        return prefs.getString("city", "");
    }

    public void setProvince(String province) {
        prefs.edit().putString("province", province).commit();
    }

    public String getProvince() {
        return prefs.getString("province", "");
    }

    public void setDistrict(String district) {
        prefs.edit().putString("district", district).commit();
    }

    public String getDistrict() {
        return prefs.getString("district", "");
    }

    public void setSchoolName(String schoolName) {
        prefs.edit().putString("school_name", schoolName).commit();
    }

    public String getSchoolName() {
        return prefs.getString("school_name", "");
    }

    public int getAuthJiaoLing() {
        return prefs.getInt("auth_jiao_ling", 0);
    }

    public void setAuthJiaoLing(int jiaoling) {
        prefs.edit().putInt("auth_jiao_ling", jiaoling).commit();
    }

    public void setAuthCity(String city) {
        prefs.edit().putString("auth_city", city).commit();
    }

    public String getAuthCity() {
        return prefs.getString("auth_city", "");
    }

    public void setAuthProvince(String province) {
        prefs.edit().putString("auth_province", province).commit();
    }

    public String getAuthProvince() {
        return prefs.getString("auth_province", "");
    }

    public void setAuthDistrict(String district) {
        prefs.edit().putString("auth_district", district).commit();
    }

    public String getAuthDistrict() {
        return prefs.getString("auth_district", "");
    }

    public void setAuthSchoolName(String schoolName) {
        prefs.edit().putString("auth_school_name", schoolName).commit();
    }

    public String getAuthSchoolName() {
        return prefs.getString("auth_school_name", "");
    }

    public void setAuthGrade(String grade) {
        prefs.edit().putString("auth_grade", grade).commit();
    }

    public String getAuthGrade() {
        return prefs.getString("auth_grade", "");
    }

    /**
     * Same parsing rule as getGradeInt applied to the authenticated grade: "" or a non-number
     * gives 0.
     */
    public int getAuthGradeInt() {
        int gradeInt = 0;
        try {
            gradeInt = Integer.parseInt(getAuthGrade());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gradeInt;
    }

    public void setAuthCourse(String course) {
        prefs.edit().putString("auth_course", course).commit();
    }

    public String getAuthCourse() {
        return prefs.getString("auth_course", "");
    }

    public boolean isInitArea() {
        return prefs.getBoolean("init_area", false);
    }

    public void setInitArea(boolean init) {
        prefs.edit().putBoolean("init_area", init).commit();
    }

    public int getAuth2Status() {
        return prefs.getInt("auth2_status", 0);
    }

    public void setAuth2Status(int l2Status) {
        prefs.edit().putInt("auth2_status", l2Status).commit();
    }

    public void setGraduatingYears(int years) {
        prefs.edit().putInt("graduating_years", years).commit();
    }

    public int getGraduatingYears() {
        return prefs.getInt("graduating_years", 0);
    }

    /**
     * A null honor is ignored and the old values stay; otherwise the image id, image url and name
     * are written together in one commit.
     */
    public void saveBackboneHonor(TeacherHonor honor) {
        if (honor != null) {
            prefs.edit().putString("backbone_image_id", honor.getImgid())
                    .putString("backbone_image_url", honor.getUrl())
                    .putString("backbone_name", honor.getName())
                    .commit();
        }
    }

    /**
     * Never returns null: missing keys come back as "", so callers test the fields rather than the
     * object.
     */
    public TeacherHonor getBackboneHonor() {
        TeacherHonor honor = new TeacherHonor();
        honor.setImgid(prefs.getString("backbone_image_id", ""));
        honor.setName(prefs.getString("backbone_name", ""));
        honor.setUrl(prefs.getString("backbone_image_url", ""));
        return honor;
    }

    public void saveTitleHonor(TeacherHonor title) {
        if (title != null) {
            prefs.edit().putString("title_image_id", title.getImgid())
                    .putString("title_image_url", title.getUrl())
                    .putString("title_name", title.getName())
                    .commit();
        }

    }

    public TeacherHonor getTitleHonor() {
        TeacherHonor honor = new TeacherHonor();
        honor.setImgid(prefs.getString("title_image_id", ""));
        honor.setName(prefs.getString("title_name", ""));
        honor.setUrl(prefs.getString("title_image_url", ""));
        return honor;
    }

    public void saveLeaderHonor(TeacherHonor leader) {
        if (leader != null) {
            prefs.edit().putString("leader_image_id", leader.getImgid())
                    .putString("leader_image_url", leader.getUrl())
                    .putString("leader_name", leader.getName())
                    .commit();
        }
    }

    public TeacherHonor getLeaderHonor() {
        TeacherHonor honor = new TeacherHonor();
        honor.setImgid(prefs.getString("leader_image_id", ""));
        honor.setName(prefs.getString("leader_name", ""));
        honor.setUrl(prefs.getString("leader_image_url", ""));
        return honor;
    }

    public void setOtherHonor(String json) {
        prefs.edit().putString("other_honor", json).commit();
    }

    /**
     * Reads the JSON written by setOtherHonor; "" (as left by resetHonors) or malformed data gives
     * an empty list.
     */
    public List<OtherHonor> getOtherHonors() {
        List<OtherHonor> honors = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<ArrayList<OtherHonor>>(){}.getType();
            ArrayList<OtherHonor> other = gson.fromJson(prefs.getString("other_honor", ""), type);
            if (other != null) {
                honors.addAll(other);
            }
        } catch (Exception e) {
        }
        return honors;
    }

    public boolean isUpdateUserInfo() {
        return prefs.getBoolean("update_user_info", false);
    }

    public void setUpdateUserInfo(boolean update){
        prefs.edit().putBoolean("update_user_info", update).commit();
    }

    public void setStudentState(int state) {
        prefs.edit().putInt("student_state", state).commit();
    }

    public int getStudentState() {
        // The student default is 1 while the teacher default is 0, so a role with no saved state
        // still reads differently depending on isTeacher.
        return prefs.getInt("student_state", 1);
    }

    public void setTeacherState(int state) {
        prefs.edit().putInt("teacher_state", state).commit();
    }

    public int getTeacherState() {
        return prefs.getInt("teacher_state", 0);
    }

    /**
     * The role decides which key is written, so a state saved as a student is not seen by
     * getCurrentState once the role is "TEACHER".
     */
    public void setUserState(int state) {
        if (isTeacher()) {
            setTeacherState(state);
        } else {
            setStudentState(state);
        }
    }

    public int getCurrentState() {
        return isTeacher()? getTeacherState() : getStudentState();
    }

    public void setUserLogin(boolean userLogin) {
        prefs.edit().putBoolean("user_login",userLogin).commit();
    }

    public boolean isUserLogin() {
        return prefs.getBoolean("user_login",false);
    }

    public boolean isCourseCache() {
        return prefs.getBoolean("course_cache", false);
    }

    public void setCourseCache(boolean cache) {
        prefs.edit().putBoolean("course_cache", cache).commit();
    }

    /**
     * The title is always written, but only a non-empty one marks the cache as used; an empty
     * title leaves the course_cache flag unchanged.
     */
    public void saveCourseCacheTitle(String title) {
        prefs.edit().putString("course_cache_title", title).commit();
        if (!TextUtils.isEmpty(title)) {
            setCourseCache(true);
        }
    }

    public String getCourseCacheTitle() {
        return prefs.getString("course_cache_title", "");
    }

    /**
     * Stored as a float, so precision is lost, e.g. 19.99 reads back as 19.989999771118164. Unlike
     * the text setters this marks the cache as used even for 0.
     */
    public void setCoursePrice(double price) {
        prefs.edit().putFloat("course_cache_price", (float) price).commit();
        setCourseCache(true);
    }

    public double getCoursePrice() {
        return prefs.getFloat("course_cache_price", 0);
    }

    public void setReplayPrice(double price) {
        prefs.edit().putFloat("course_cache_replay_price", (float) price).commit();
        setCourseCache(true);
    }

    public double getReplayPrice() {
        return prefs.getFloat("course_cache_replay_price", 0);
    }

    /**
     * grades must be non-null because isEmpty() is called on it after the write; an empty list is
     * stored but does not set the flag.
     */
    public void setCourseCacheGrades(ArrayList<String> grades) {
        prefs.edit().putString("course_cache_grade", GsonUtils.toJson(grades)).commit();
        if (!grades.isEmpty()) {
            setCourseCache(true);
        }
    }

    public ArrayList<String> getCourseCacheGrades() {
        String data = prefs.getString("course_cache_grade", "");
        ArrayList<String> grades = new ArrayList<>();
        try {
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> items = gson.fromJson(data, type);
            if (items != null) {
                grades.addAll(items);
            }
        } catch (Exception e) {
        }

        return grades;
    }

    public void setCourseCacheSubject(String subject) {
        prefs.edit().putString("course_cache_subject", subject).commit();
        if (!TextUtils.isEmpty(subject)) {
            setCourseCache(true);
        }
    }

    public String getCourseCacheSubject() {
        return prefs.getString("course_cache_subject", "");
    }

    public void setCourseCacheOutlines(String outlines) {
        prefs.edit().putString("course_cache_outlines", outlines).commit();
        if (!TextUtils.isEmpty(outlines)) {
            setCourseCache(true);
        }
    }

    public String getCourseCacheOutlines() {
        return prefs.getString("course_cache_outlines", "");
    }

    public void setCourseCacheIntroduce(String introduce) {
        prefs.edit().putString("course_cache_introduce", introduce).commit();
        if (!TextUtils.isEmpty(introduce)) {
            setCourseCache(true);
        }
    }

    public String getCourseCacheIntroduce() {
        return prefs.getString("course_cache_introduce", "");
    }

    public void setCourseCacheKnowledge(String knowledge) {
        prefs.edit().putString("course_cache_knowledge", knowledge).commit();
        if (!TextUtils.isEmpty(knowledge)) {
            setCourseCache(true);
        }
    }

    public String getCourseCacheKnowledge() {
        return prefs.getString("course_cache_knowledge", "");
    }

    /**
     * Assembles the draft from the individual cache keys; it does not check isCourseCache, so
     * after clearing it returns empty strings, zero prices and an empty grade list.
     */
    public CourseLocalInfo buildCourseLocalInfo() {
        CourseLocalInfo info = new CourseLocalInfo();
        info.setTitle(getCourseCacheTitle());
        info.setCoursePrice(getCoursePrice());
        info.setReplayPrice(getReplayPrice());
        info.setGrade(getCourseCacheGrades());
        info.setSubject(getCourseCacheSubject());
        info.setOutline(getCourseCacheOutlines());
        info.setIntroduce(getCourseCacheIntroduce());
        info.setKnowledge(getCourseCacheKnowledge());
        return info;
    }

    /**
     * Order matters: the two price resets set course_cache to true, so setCourseCache(false) has
     * to come after them; the knowledge reset afterwards uses "", which does not set the flag
     * back.
     */
    public void clearCourseCache() {
        saveCourseCacheTitle("");
        setCourseCacheGrades(new ArrayList<String>());
        setCourseCacheSubject("");
        setCourseCacheOutlines("");
        setCourseCacheIntroduce("");
        setCoursePrice(0);
        setReplayPrice(0);
        setCourseCache(false);
        setCourseCacheKnowledge("");
    }

    /**
     * Counts whole days by integer division of the elapsed milliseconds, e.g. 71 hours gives 2
     * days (false) and 72 hours gives 3 (true). With no recorded time, last is 0 and the result is
     * true.
     */
    public boolean isQuitTeamExpired() {
        long current = System.currentTimeMillis();
        long last = getQuitTeamTime();
        long days = ((current - last) / (1000 * 60 * 60)) / 24;
        return days >= 3;
    }

    public void recordQuitTeamTime() {
        prefs.edit().putLong("quit_team_time", System.currentTimeMillis()).commit();
    }

    public long getQuitTeamTime() {
        return prefs.getLong("quit_team_time", 0);
    }

    public void setScenePath(String path) {
        prefs.edit().putString("scene_path", path).commit();
    }

    public String getScenePath() {
        return prefs.getString("scene_path", "");
    }

    public void setSceneMap(HashMap<String, Object> map) {
        prefs.edit().putString("scene_map", GsonUtils.toJson(map)).commit();
    }

    /**
     * Can return null: an empty stored string makes Gson return null, and a parse failure leaves
     * map null, so callers must check. Numbers come back from Gson as Double, so a stored 5 reads
     * as 5.0.
     */
    public Map<String, Object> getSceneMap() {
        Map<String, Object> map = null;
        try {
            String data = prefs.getString("scene_map", "");
            Gson gson = new GsonBuilder().create();
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
           map = gson.fromJson(data, type);
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Writes the JSON of an empty map rather than removing the key, then empties the path.
     */
    public void clearScene() {
        setSceneMap(new HashMap<String, Object>());
        setScenePath("");
    }

    public boolean isShowPolicy() {
        // Defaults to true, so the policy is shown until setShowPolicy(false) has been saved.
        return prefs.getBoolean("show_policy", true);
    }

    public void setShowPolicy(boolean show) {
        prefs.edit().putBoolean("show_policy", show).commit();
    }
}
