/*
 * Holds a student's school details behind getters only; unset values read as null.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * School details of a student user (UserInfo.student_info).
 */
public class StudentInfo implements Serializable {
    private String class_name;
    private String school_district_name;
    private String area_name;

    public String getClass_name() {
        return class_name;
    }

    public String getSchool_district_name() {
        return school_district_name;
    }

    public String getArea_name() {
        return area_name;
    }
}
