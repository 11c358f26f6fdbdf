/*
 * Decodes standard Base64 text and encodes bytes as URL-safe Base64; the two use different
 * alphabets, and encoding keeps the padding.
 */
package com.company.product.utils;

import lombok.experimental.UtilityClass;

import java.util.Base64;

@UtilityClass
public final class Base64Utils {

    public static byte[] decodeFromString(String value) {
        return Base64.getDecoder().decode(value);
    }

    public static String encodeToUrlSafeString(byte[] value) {
        return Base64.getUrlEncoder().encodeToString(value);
    }
}
