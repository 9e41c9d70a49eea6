/*
 * Adds membership_list, a list of MemberShip, to BaseResult; it is stored and returned as the same
 * reference and is null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

public class MemberShipBean extends BaseResult{
    private List<MemberShip> membership_list;

    public List<MemberShip> getMembership_list() {
        return membership_list;
    }

    public void setMembership_list(List<MemberShip> membership_list) {
        this.membership_list = membership_list;
    }

}
