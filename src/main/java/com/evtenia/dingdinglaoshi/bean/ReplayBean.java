/*
 * Adds an int length and a list of ReplayAction to BaseResult; length is stored separately and is
 * not derived from the list size.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class ReplayBean extends BaseResult{
    private int length;
    private List<ReplayAction> replay;


    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public List<ReplayAction> getReplay() {
        return replay;
    }

    public void setReplay(List<ReplayAction> replay) {
        this.replay = replay;
    }
}
