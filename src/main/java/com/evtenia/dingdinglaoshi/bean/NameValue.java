package com.evtenia.dingdinglaoshi.bean;

/**
 * A name with its value, one row of a menu or info list.
 */
public class NameValue {
    private String name;
    private String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
