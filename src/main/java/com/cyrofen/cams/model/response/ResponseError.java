/*
 * Immutable pair of a server status code and a message. ApiClient builds one from a non-zero reply
 * code or from the body of a failed response.
 */
package com.cyrofen.cams.model.response;

/**
 * 服务器返回的错误：code 与 msg
 */
public class ResponseError {
    private int code;
    private String msg;

    public ResponseError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
