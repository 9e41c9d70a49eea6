/*
 * Holds one CallingStudentInfo under student_info. Unlike most beans here, it does not extend
 * BaseResult.
 */
package com.evtenia.dingdinglaoshi.bean;

public class StudentInfoBean {

    private CallingStudentInfo student_info;

    public CallingStudentInfo getStudent_info() {
        return student_info;
    }

    public void setStudent_info(CallingStudentInfo student_info) {
        this.student_info = student_info;
    }
}
