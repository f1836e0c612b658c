package com.cyrofen.cams.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON 解析（Gson）
 */
public class JsonUtil {

    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static <T> List<T> parseList(String json, Class<T> cls) {
        return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    /**
     * JSON 对象解析为 Map（数字为 Double）
     */
    public static Object parse(String json) {
        return gson.fromJson(json, Object.class);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
