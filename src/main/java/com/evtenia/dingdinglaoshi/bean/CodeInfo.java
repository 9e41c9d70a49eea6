/*
 * Holds a code_type string and a list of BaseCode items. setItems stores the list reference and
 * getItems returns it as is, with no copy.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class CodeInfo {
    private String code_type;

    public String getCode_type() {
        return code_type;
    }

    public void setCode_type(String code_type) {
        this.code_type = code_type;
    }

    public List<BaseCode> getItems() {
        return items;
    }

    public void setItems(List<BaseCode> items) {
        this.items = items;
    }

    private List<BaseCode> items;
}
