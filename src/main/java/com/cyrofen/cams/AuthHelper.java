package com.cyrofen.cams;

import com.cyrofen.cams.model.AuthorizeModel;

import java.util.regex.Pattern;

/**
 * 登录授权的保存与账号输入的校验
 */
public class AuthHelper {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private static AuthorizeModel authorizeModel;

    public static void saveAuthorizeModel(AuthorizeModel model) {
        authorizeModel = model;
    }

    /**
     * 最近一次授权，未授权时为 null
     */
    public static AuthorizeModel getAuthorizeModel() {
        return authorizeModel;
    }

    /**
     * 11 位手机号
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * 密码至少 6 位
     */
    public static boolean isValidPassword(String password) {
        return password != null && password.length() > 5;
    }
}
