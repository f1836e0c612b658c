/*
 * Plain carrier whose three public fields are read and written directly, with no accessors or
 * checks.
 */
package com.cyrofen.cams.model;

/**
 * 登录授权：auth_code、secret 与 RSA 公钥模数（十六进制）
 */
public class AuthorizeModel {
    public String auth_code;
    public String secret;
    public String modulus;
}
