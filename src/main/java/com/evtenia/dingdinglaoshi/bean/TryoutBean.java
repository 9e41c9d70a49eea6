/*
 * BaseResult subclass with one int, trail_count, which reads 0 until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class TryoutBean extends BaseResult{

    private int trail_count;

    public int getTrail_count() {
        return trail_count;
    }

    public void setTrail_count(int trail_count) {
        this.trail_count = trail_count;
    }
}
