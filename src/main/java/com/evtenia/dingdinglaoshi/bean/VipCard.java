/*
 * Read-only holder for one membership card from the package list reply. It has no setters and no
 * constructor arguments, so its fields stay null or 0 unless something fills them directly, for
 * example JSON deserialization.
 */
package com.evtenia.dingdinglaoshi.bean;

/**
 * One membership card (element of VipCardBean.packages).
 */
public class VipCard {
    private String packageId;
    private String channel;
    private String channelDecribe;
    private int courseNumber;
    private String createTime;
    private int month;

    public String getPackageId() {
        return packageId;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelDecribe() {
        return channelDecribe;
    }

    public int getCourseNumber() {
        return courseNumber;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getMonth() {
        return month;
    }
}
