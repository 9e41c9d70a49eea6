/*
 * Holds a membership offer behind getters only; unset fields read as 0 or null.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.io.Serializable;

/**
 * One membership offer (element of MemberShipBean.membership_list).
 */
public class MemberShip implements Serializable {
    private int id;
    /**
     * price is an int, so it holds whole units only, with no fraction.
     */
    private int price;
    private String subject;

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public String getSubject() {
        return subject;
    }
}
