/*
 * Response type that adds a latest-assignment teacher string and an int flag to what BaseResult
 * carries.
 */
package com.evtenia.dingdinglaoshi.bean;

public class AssignmentFlagBean extends BaseResult {
    private String latest_assignment_teacher;
    /**
     * Reads 0 until set; this class attaches no meaning to its values.
     */
    private int new_assignment_flag;

    public String getLatest_assignment_teacher() {
        return latest_assignment_teacher;
    }

    public void setLatest_assignment_teacher(String latest_assignment_teacher) {
        this.latest_assignment_teacher = latest_assignment_teacher;
    }

    public int getNew_assignment_flag() {
        return new_assignment_flag;
    }

    public void setNew_assignment_flag(int new_assignment_flag) {
        this.new_assignment_flag = new_assignment_flag;
    }
}
