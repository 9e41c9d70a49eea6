/*
 * Adds two ints to BaseResult, max_supported and member_count, each stored and returned unchanged;
 * both read 0 until set, and nothing here compares them.
 */
package com.evtenia.dingdinglaoshi.bean;

public class LessonMemberCountBean extends BaseResult {
    private int max_supported;
    private int member_count;

    public int getMax_supported() {
        return max_supported;
    }

    public void setMax_supported(int max_supported) {
        this.max_supported = max_supported;
    }

    public int getMember_count() {
        return member_count;
    }

    public void setMember_count(int member_count) {
        this.member_count = member_count;
    }
}
