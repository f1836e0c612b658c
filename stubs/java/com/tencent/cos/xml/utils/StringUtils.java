// Stand-in for the Tencent COS XML SDK's com.tencent.cos.xml.utils.StringUtils (not served here): only isEmpty is called.
package com.tencent.cos.xml.utils;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
