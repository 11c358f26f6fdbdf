package com.company.product.utils.serialization;

import com.google.gson.Gson;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class SerializationUtils {

    private static final Gson GSON = new Gson();

    /**
     * One Gson for the whole process (Gson is thread-safe).
     */
    public static Gson getSharedGsonInstance() {
        return GSON;
    }
}
