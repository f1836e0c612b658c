/*
 * Returns a random UUID with its dashes removed, 32 hex characters.
 */
package com.cyrofen.cams.common;

import java.util.UUID;

/**
 * 微信授权请求的随机 state
 */
public class RandomState {

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
