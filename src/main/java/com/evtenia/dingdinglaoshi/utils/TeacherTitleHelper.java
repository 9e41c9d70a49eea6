/*
 * Builds display strings from a GuideTeacherInfo: a title, the first honor name or all of them,
 * and a province-city-district region. Honor text appears only when getAuth_l2_status() equals 3;
 * otherwise each method returns its own placeholder. Callers reach it through one lazily created
 * instance from the nested holder.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.text.TextUtils;

import com.evtenia.dingdinglaoshi.bean.GuideTeacherInfo;
import com.evtenia.dingdinglaoshi.bean.TeacherHonor;

// 教师职称
public class TeacherTitleHelper {

    private TeacherTitleHelper() {
    }

    public static TeacherTitleHelper getInstance() {
        return Holder.instance;
    }

    /**
     * Accepts null data and returns 无职称 for it; the same text is returned when the title is
     * missing or its name is empty.
     */
    public String getHonorTitle(GuideTeacherInfo data) {
        String title = "无职称";
        if (data != null && data.getAuth_l2_status() == 3) {
            TeacherHonor tmp = data.getTitle();
            if (tmp != null && !TextUtils.isEmpty(tmp.getName())) {
                title = tmp.getName();
            }
        }
        return title;
    }

    /**
     * data must be non-null here. The name from getGugan takes priority over the one from
     * getXueke; the result is empty if neither has a name or the status is not 3.
     */
    public String getFirstHonorTitle(GuideTeacherInfo data) {
        String title = "";
        if (data.getAuth_l2_status() == 3) {
            TeacherHonor tmp1 = data.getGugan();
            TeacherHonor tmp2 = data.getXueke();
            if (tmp1 != null && !TextUtils.isEmpty(tmp1.getName())) {
                title = tmp1.getName();
            } else if (tmp2 != null && !TextUtils.isEmpty(tmp2.getName())) {
                title = tmp2.getName();
            }
        }
        return title;
    }


    /**
     * Joins both names with 、 when both exist and gives one alone otherwise; the result is empty
     * when the status is 3 but neither has a name.
     */
    public String getAllHonorTitles(GuideTeacherInfo data) {
        String title = "";
        if (data.getAuth_l2_status() != 3) {
            title = "无";
        } else {
            TeacherHonor tmp1 = data.getGugan();
            TeacherHonor tmp2 = data.getXueke();
            if (tmp1 != null && !TextUtils.isEmpty(tmp1.getName())) {
                title = tmp1.getName();
            }
            if (tmp2 != null && !TextUtils.isEmpty(tmp2.getName())) {
                if (!TextUtils.isEmpty(title)) {
                    title += "、";
                }
                title += tmp2.getName();
            }
        }
        return title;
    }

    /**
     * Null parts become empty but the separators remain, so province P, a null city and district D
     * give "P--D".
     */
    public String getRegionName(GuideTeacherInfo data) {
        String province = data.getProvince();
        String city = data.getCity();
        String area = data.getDistrict();

        if (province == null) {
            province = "";
        }
        if (city == null) {
            city = "";
        }
        if (area == null) {
            area = "";
        }

        return province + "-" + city + "-" + area;
    }

    private static class Holder {
        private final static TeacherTitleHelper instance = new TeacherTitleHelper();
    }
}
