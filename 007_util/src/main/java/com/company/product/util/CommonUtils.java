package com.company.product.util;

import lombok.experimental.UtilityClass;
import org.springframework.util.function.ThrowingSupplier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

@UtilityClass
public final class CommonUtils {

    private static final Pattern MAX_NUMBER = Pattern.compile("max(imum)?\\s+number", Pattern.CASE_INSENSITIVE);

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return Objects.nonNull(value) ? value : defaultValue;
    }

    public static <T> T valueOrDefault(T value, Supplier<T> defaultValue) {
        return Objects.nonNull(value) ? value : defaultValue.get();
    }

    public static String valueOrEmpty(String value) {
        return valueOrDefault(value, "");
    }

    public static <T> List<T> valueOrEmpty(List<T> value) {
        return Objects.nonNull(value) ? value : Collections.emptyList();
    }

    /**
     * The supplier's value, or defaultValue when it fails or gives null (EWS getters throw for
     * properties that were not loaded).
     */
    public static <T> T readValue(ThrowingSupplier<T> supplier, T defaultValue) {
        try {
            return valueOrDefault(supplier.getWithException(), defaultValue);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static boolean getPrimitiveBoolean(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * The entries of other whose keys base lacks.
     */
    public static <K, V> Map<K, V> getMapByKeyDifference(Map<K, V> base, Map<K, V> other) {
        Map<K, V> result = new LinkedHashMap<>();
        other.forEach((key, value) -> {
            if (!base.containsKey(key)) {
                result.put(key, value);
            }
        });
        return result;
    }

    /**
     * Whether a service error tells that a maximum number of something was exceeded.
     */
    public static boolean isContainingMaxNumber(String message) {
        return Objects.nonNull(message) && MAX_NUMBER.matcher(message).find();
    }

    /**
     * An integer given on the command line as -D<name>=<value>; null when absent or not a number.
     */
    public static Integer readIntegerCommandLineArgument(String name) {
        String value = System.getProperty(name);
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
