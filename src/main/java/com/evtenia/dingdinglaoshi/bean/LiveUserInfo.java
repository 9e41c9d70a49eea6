/*
 * Extends SimpleUserInfo with pen and voice permissions, each paired with a pending-request flag.
 * The setters keep a permission and its request from both being true, and penSort and voiceSort
 * turn each pair into a rank.
 */
package com.evtenia.dingdinglaoshi.bean;

public class LiveUserInfo extends SimpleUserInfo {

    private boolean pen;
    private boolean applyPen;
    private boolean voice;
    private boolean applyVoice;

    public LiveUserInfo() {
    }

    public LiveUserInfo(String id) {
        super(id);
    }

    public boolean isApplyPen() {
        return applyPen;
    }

    public void setApplyPen(boolean applyPen) {
        // A true request is dropped while pen is held, but false always applies.
        if (!pen || !applyPen){
            this.applyPen = applyPen;
        }
    }

    public boolean isApplyVoice() {
        return applyVoice;
    }

    public void setApplyVoice(boolean applyVoice) {
        if (!voice || !applyVoice){
            this.applyVoice = applyVoice;
        }
    }

    public boolean isPen() {
        return pen;
    }

    public void setPen(boolean pen) {
        if (pen&&applyPen){
            applyPen=false;
        }
        this.pen = pen;
    }

    public boolean isVoice() {
        return voice;
    }

    public void setVoice(boolean voice) {
        if (voice&&applyVoice){
            applyVoice=false;
        }
        this.voice = voice;
    }

    public int penSort() {
        // Example: with applyPen false and pen true the rank is 1, and with applyPen true it is 2.
        return applyPen ? 2 : pen ? 1 : 0;
    }

    public int voiceSort() {
        return applyVoice ? 2 : voice ? 1 : 0;
    }
}
