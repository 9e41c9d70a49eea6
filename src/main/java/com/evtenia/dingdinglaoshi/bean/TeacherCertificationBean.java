/*
 * BaseResult subclass carrying a single Authenticate object under authenticate, which is null
 * until set.
 */
package com.evtenia.dingdinglaoshi.bean;

public class TeacherCertificationBean extends BaseResult {
    private Authenticate authenticate;

    public Authenticate getAuthenticate() {
        return authenticate;
    }

    public void setAuthenticate(Authenticate authenticate) {
        this.authenticate = authenticate;
    }
}
