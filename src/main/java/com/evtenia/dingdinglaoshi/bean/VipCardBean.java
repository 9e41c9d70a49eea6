/*
 * Carries the reply's list of membership cards. getPackages returns null when no list was filled.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of 800013 GET_MEMBERSHIP_PACKAGE_LIST.
 */
public class VipCardBean extends BaseResult {
    private List<VipCard> packages;

    public List<VipCard> getPackages() {
        return packages;
    }
}
