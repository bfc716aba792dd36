/*
 * Static helpers that turn JSON text into objects and objects into JSON with Gson. The
 * two-argument fromJson overloads pass hasExclude as false to their three-argument forms. The
 * Class form suits plain types, and the Type form takes a reflected Type, such as one describing a
 * generic collection.
 */
package com.vivo.datashare.permission.utils;

import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class GsonTool {
    public static <T> T fromJson(String text, Class<T> cls) {
        return fromJson(text, cls, false);
    }

    /**
     * Empty or null text yields null without parsing. A fresh builder is made on each call, so no
     * settings are shared between calls.
     */
    public static <T> T fromJson(String text, Class<T> cls, boolean hasExclude) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        GsonBuilder builder = new GsonBuilder();
        if (hasExclude) {
            builder.setExclusionStrategies(new ExclusionStrategy[0]);
        }
        return builder.create().fromJson(text, cls);
    }

    public static <T> T fromJson(String text, Type type) {
        return fromJson(text, type, false);
    }

    /**
     * Works like the Class form, but the result is cast to whatever T the call site expects, so a
     * type mismatch surfaces as a ClassCastException where the value is used, not here.
     */
    public static <T> T fromJson(String text, Type type, boolean hasExclude) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        GsonBuilder builder = new GsonBuilder();
        if (hasExclude) {
            builder.setExclusionStrategies(new ExclusionStrategy[0]);
        }
        return builder.create().fromJson(text, type);
    }

    public static String toJson(Object src) {
        // Uses a default Gson instance, so a null src produces the JSON literal null rather than
        // an exception.
        return new Gson().toJson(src);
    }
}
