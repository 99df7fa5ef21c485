package com.tordavan.angellive.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GsonUtils {

    /**
     * A null json returns null, not an empty list, so callers must check for it.
     */
    public static <T> List<T> fromJsonArrays(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }

        // element type comes from clazz, since T is erased at runtime
        return new Gson().fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
