package com.evtenia.dingdinglaoshi.bean;

/**
 * Reply of 100004 WX_REGISTER: same shape as the login reply UserDetailBean (code, error_msg, user).
 */
public class UserInfoBean extends UserDetailBean {
}
