package com.evtenia.dingdinglaoshi.bean;

/**
 * A school in the school picker.
 */
public class SchoolInfo {
    private String name;

    public String getName() {
        return name;
    }
}
