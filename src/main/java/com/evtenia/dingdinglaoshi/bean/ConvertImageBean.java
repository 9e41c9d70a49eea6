package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of a document conversion: ids of the page images made from the document.
 */
public class ConvertImageBean extends BaseResult {
    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }
}
