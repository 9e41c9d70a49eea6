package com.evtenia.dingdinglaoshi.bean;

/**
 * Reply of 400014 GETMAXPAGEID: the highest page number used on a drawing.
 */
public class MaxPageBean extends BaseResult {
    private int maxPage;

    public int getMaxPage() {
        return maxPage;
    }
}
