/*
 * Carries the reply's list of packages on sale. getPackages returns null when no list was filled.
 */
package com.evtenia.dingdinglaoshi.bean;

import java.util.List;

/**
 * Reply of 800011 GET_MEMBERSHIP_PACKAGE_ITEMS.
 */
public class VipPackageBean extends BaseResult {
    private List<VipPackage> packages;

    public List<VipPackage> getPackages() {
        return packages;
    }
}
