package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.util.Objects;
import java.util.regex.Pattern;

@UtilityClass
public final class HtmlUtils {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /**
     * The text with every HTML tag removed.
     */
    public static String clearTags(String html) {
        return Objects.isNull(html) ? null : TAG.matcher(html).replaceAll("");
    }

    /**
     * The text without NUL characters, which PostgreSQL text columns cannot hold.
     */
    public static String correctValuePgSQL(String value) {
        return Objects.isNull(value) ? null : value.replace("\u0000", "");
    }
}
