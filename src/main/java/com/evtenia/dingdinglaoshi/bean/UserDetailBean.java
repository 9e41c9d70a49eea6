/*
 * BaseResult subclass wrapping one UserDetailInfo under user, which is null until set.
 */
package com.evtenia.dingdinglaoshi.bean;

/**
 * 教师用户详情
 */
public class UserDetailBean extends BaseResult{

    private UserDetailInfo user;

    public UserDetailInfo getUser() {
        return user;
    }

    public void setUser(UserDetailInfo user) {
        this.user = user;
    }
}
