/*
 * Holds the signed-in user's profile. Only token, secret and timestamp can change after creation;
 * every other field is read-only here.
 */
package com.cyrofen.cams.model;

import java.util.List;

/**
 * 登录用户；token 为 null 表示未登录
 */
public class GUserModel {
    private String token;
    private String secret;
    private String userName;
    private String userId;
    private String nickName;
    private String phoneNumber;
    // 最近一次登录时间，毫秒
    private long timestamp;
    /**
     * This field has no setter and no initializer, so it stays null unless it is filled from
     * outside this class; check it before iterating.
     */
    private List<String> roles;

    public String getToken() {
        return token;
    }

    /**
     * Setting null puts the user back in the logged-out state the class rule describes.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getRoles() {
        return roles;
    }
}
