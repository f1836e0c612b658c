/*
 * Read-only summary of the current user: nickname, phone number and how many posts they have made.
 */
package com.cyrofen.cams.model.response.my;

/**
 * 我的信息
 */
public class MyInfoModel {
    private String nickName;
    private String phoneNumber;
    private int postCount;

    public String getNickName() {
        return nickName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getPostCount() {
        return postCount;
    }
}
