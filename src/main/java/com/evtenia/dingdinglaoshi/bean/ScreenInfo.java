/*
 * Holds a set of optional selections (grade, subject, gender, area, a list of titles and honor)
 * and turns them into request codes and a display label. Single-value choices are written and read
 * by a group index through setInfo(int, int, String) and getData, which share one index map. Index
 * 4 is not mapped, so the title list changes only through setTitle or a whole-object copy. The
 * get*Code methods pass empty values through and otherwise convert names to codes via TotalCodeDao
 * or GsonUtils. show() and isEmpty() both look at the same six fields.
 */
package com.evtenia.dingdinglaoshi.bean;

import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.database.TotalCodeDao;
import com.evtenia.dingdinglaoshi.utils.GsonUtils;

import java.util.List;

public class ScreenInfo {
    private String grade;
    private String subject;
    private String gender;
    private String area;
    private List<String> title;
    private String honor;

    /**
     * Stores choose in the field picked by parentPos: 0 grade, 1 subject, 2 gender, 3 area, 5
     * honor. Any other index, including 4, changes nothing, and pos is not used.
     */
    public void setInfo(int parentPos, int pos, String choose) {
        switch (parentPos) {
            case 0:
                setGrade(choose);
                break;
            case 1:
                setSubject(choose);
                break;
            case 2:
                setGender(choose);
                break;
            case 3:
                setArea(choose);
                break;
            case 5:
                setHonor(choose);
                break;
        }
    }

    /**
     * Copies all six fields from info, which must not be null. The title list is assigned by
     * reference, so later edits to that list show in both objects.
     */
    public void setInfo(ScreenInfo info) {
        grade = info.getGrade();
        subject = info.getSubject();
        gender = info.getGender();
        area = info.getArea();
        title = info.getTitle();
        honor = info.getHonor();
    }

    /**
     * Uses the same index map as setInfo(int, int, String). Returns null for index 4 or any
     * unmapped index, and also when the field is unset.
     */
    public String getData(int parentPos) {
        String data = null;
        switch (parentPos) {
            case 0:
                data = grade;
                break;
            case 1:
                data = subject;
                break;
            case 2:
                data = gender;
                break;
            case 3:
                data = area;
                break;
            case 5:
                data = honor;
                break;
        }

        return data;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public List<String> getTitle() {
        return title;
    }

    public void setTitle(List<String> title) {
        this.title = title;
    }

    public String getHonor() {
        return honor;
    }

    public void setHonor(String honor) {
        this.honor = honor;
    }

    @Override
    public String toString() {
        return "ScreenInfo{" +
                "grade='" + grade + '\'' +
                ", subject='" + subject + '\'' +
                ", gender='" + gender + '\'' +
                ", area='" + area + '\'' +
                ", title='" + title + '\'' +
                ", honor='" + honor + '\'' +
                '}';
    }

    /**
     * A null or empty subject is returned unchanged, so null stays null and "" stays "". Any other
     * value is looked up as a code by name through TotalCodeDao.
     */
    public String getCourseCode() {
        return TextUtils.isEmpty(subject) ? subject : TotalCodeDao.getInstance().getCodeByName(subject);
    }

    /**
     * Same empty pass-through and name lookup as getCourseCode, applied to grade.
     */
    public String getGradeCode() {
        return TextUtils.isEmpty(grade) ? grade : TotalCodeDao.getInstance().getCodeByName(grade);
    }

    /**
     * A null or empty gender passes through unchanged. "男" gives "M", and every other non-empty
     * text gives "F".
     */
    public String getGenderCode() {
        return TextUtils.isEmpty(gender) ? gender : "男".equals(gender) ? "M" : "F";
    }

    /**
     * Same empty pass-through and name lookup as getCourseCode, applied to area.
     */
    public String getAreaCode() {
        return TextUtils.isEmpty(area) ? area : TotalCodeDao.getInstance().getCodeByName(area);
    }

    /**
     * Unlike the other code getters, this returns null for an empty list rather than passing the
     * value through. A non-empty list is serialised with GsonUtils.
     */
    public String getTitleCode() {
        return (title == null || title.isEmpty()) ? null : GsonUtils.toJson(title);
    }

    /**
     * Same empty pass-through and name lookup as getCourseCode, applied to honor.
     */
    public String getHonorCode() {
        return TextUtils.isEmpty(honor) ? honor : TotalCodeDao.getInstance().getCodeByName(honor);
    }

    /**
     * Joins titles with "、" and no trailing separator, so [a, b, c] gives "a、b、c". A null or empty
     * list gives "".
     */
    public String getTitleShow() {
        String titles = "";
        if (title != null && !title.isEmpty()) {
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < title.size(); i++) {
                sb.append(title.get(i));
                if (i != title.size() - 1) {
                    sb.append("、");
                }
            }
            titles = sb.toString();
        }
        return titles;
    }

    /**
     * Appends subject, grade, gender, area, titles and honor in that order, each followed by "、",
     * and skips empty ones.
     */
    public String show() {
        StringBuilder sb = new StringBuilder("");
        if (!TextUtils.isEmpty(subject)) {
            sb.append(subject + "、");
        }
        if (!TextUtils.isEmpty(grade)) {
            sb.append(grade + "、");
        }
        if (!TextUtils.isEmpty(gender)) {
            sb.append(gender + "、");
        }
        if (!TextUtils.isEmpty(area)) {
            sb.append(area + "、");
        }
        if (!TextUtils.isEmpty(getTitleShow())) {
            sb.append(getTitleShow() + "、");
        }
        if (!TextUtils.isEmpty(honor)) {
            sb.append(honor + "、");
        }
        String result = sb.toString();
        // Removes the final "、" appended above, so "Math、3、" becomes "Math、3". When nothing was
        // set, the builder is empty and this step is skipped.
        if (!TextUtils.isEmpty(sb)) {
            result = sb.substring(0, sb.lastIndexOf("、"));
        }
        // When no field is set, the label falls back to "筛选".
        if (TextUtils.isEmpty(result)) {
            result = "筛选";
        }
        return result;
    }

    /**
     * True only when every single-value field is null or empty and the title list is null or
     * empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(subject) && TextUtils.isEmpty(grade) && TextUtils.isEmpty(gender) && TextUtils.isEmpty(area) && TextUtils.isEmpty(honor) && (title == null || title.isEmpty());
    }
}
