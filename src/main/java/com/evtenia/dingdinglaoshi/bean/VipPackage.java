/*
 * Read-only holder for one membership package on sale, with its id, two prices, display texts and
 * two subject strings. Nothing here sets the fields, so any field left unfilled stays null or 0.
 */
package com.evtenia.dingdinglaoshi.bean;

/**
 * One membership package on sale (element of VipPackageBean.packages). Prices are in yuan.
 */
public class VipPackage {
    private int id;
    /**
     * Whole yuan held as an int, so a fractional price cannot be represented.
     */
    private int price;
    private int realPrice;
    private String label;
    private String comment;
    private String footer;
    private String subject1;
    private String subject2;

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public int getRealPrice() {
        return realPrice;
    }

    public String getLabel() {
        return label;
    }

    public String getComment() {
        return comment;
    }

    public String getFooter() {
        return footer;
    }

    public String getSubject1() {
        return subject1;
    }

    public String getSubject2() {
        return subject2;
    }
}
