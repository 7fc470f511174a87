package com.galrelor.android.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON helpers for models kept in preferences and extras, and the bearer header text.
 */
public final class AuthUtils {

    private static final Gson gson = new Gson();

    private AuthUtils() {
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String serialize(Object object) {
        return toJson(object);
    }

    /**
     * A null or empty string gives null.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        return json == null || json.isEmpty() ? null : gson.fromJson(json, type);
    }

    public static Object fromJson(String json, Type type) {
        return json == null || json.isEmpty() ? null : gson.fromJson(json, type);
    }

    public static <T> T deserialize(String json, Class<T> type) {
        return fromJson(json, type);
    }

    public static String getAuthorizationHeader(String accessToken) {
        return "Bearer " + accessToken;
    }
}
