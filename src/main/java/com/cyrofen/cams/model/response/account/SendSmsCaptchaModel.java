/*
 * Read-only reply to an SMS captcha request: the number the code went to and an accompanying
 * message.
 */
package com.cyrofen.cams.model.response.account;

/**
 * 短信验证码发送结果：接收验证码的手机号与提示
 */
public class SendSmsCaptchaModel {
    private String phoneNumber;
    private String message;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMessage() {
        return message;
    }
}
