package com.company.product.util;

import com.company.product.data.BlobPrefix;
import lombok.experimental.UtilityClass;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

@UtilityClass
public final class StringUtils {

    private static final char[] NANO_ID_ALPHABET = "_-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final int NANO_ID_SIZE = 21;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String value) {
        return Objects.isNull(value) || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * A uuid without dashes.
     */
    public static String glueUuid() {
        return uuid().replace("-", "");
    }

    /**
     * A 21-character URL-safe random id.
     */
    public static String nanoId() {
        char[] id = new char[NANO_ID_SIZE];
        for (int i = 0; i < id.length; i++) {
            id[i] = NANO_ID_ALPHABET[RANDOM.nextInt(NANO_ID_ALPHABET.length)];
        }
        return new String(id);
    }

    public static String wrap(String value, String both) {
        return wrap(both, value, both);
    }

    public static String wrap(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static String wrapRoundBrackets(Object value) {
        return wrap("(", String.valueOf(value), ")");
    }

    public static String wrapSquareBrackets(String value) {
        return wrap("[", value, "]");
    }

    /**
     * Joins the non-empty parts with "/".
     */
    public static String joinPath(String... parts) {
        return joinPath(false, parts);
    }

    /**
     * Joins the non-empty parts with the platform's file separator when osSeparator is true,
     * otherwise with "/".
     */
    public static String joinPath(boolean osSeparator, String... parts) {
        return Arrays.stream(parts)
                .filter(StringUtils::notEmpty)
                .collect(Collectors.joining(osSeparator ? File.separator : "/"));
    }

    /**
     * The value cut to maxLength characters, or defaultValue when it is null.
     */
    public static String correctValue(String value, String defaultValue, int maxLength) {
        if (Objects.isNull(value)) {
            return defaultValue;
        }
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Names an item for a log line: "name" (id).
     */
    public static String getDetails(String name, String id) {
        return wrap("\"", String.valueOf(name), "\"") + " " + wrapRoundBrackets(id);
    }

    public static String fixedLength(int length, Object value) {
        return fixedLength(length, value, false);
    }

    /**
     * The value padded with spaces (or cut) to length characters; leftPad aligns it to the right.
     */
    public static String fixedLength(int length, Object value, boolean leftPad) {
        String text = String.valueOf(value);
        if (text.length() > length) {
            return text.substring(0, length);
        }
        String pad = " ".repeat(length - text.length());
        return leftPad ? pad + text : text + pad;
    }

    /**
     * Hides a secret for logs, keeping at most its first and last two characters.
     */
    public static String mask(String value) {
        if (isEmpty(value)) {
            return value;
        }
        if (value.length() <= 8) {
            return "*".repeat(value.length());
        }
        return value.substring(0, 2) + "*".repeat(value.length() - 4) + value.substring(value.length() - 2);
    }

    /**
     * Text of a reply body: bytes and streams (read to their end) as UTF-8, "" for none.
     */
    public static String asString(Object value) {
        if (value instanceof byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        if (value instanceof InputStream stream) {
            return new String(FileUtils.readFull(stream).toByteArray(), StandardCharsets.UTF_8);
        }
        return Objects.isNull(value) ? "" : value.toString();
    }

    /**
     * A 64-bit hash of the text (FNV-1a over its UTF-8 bytes).
     */
    public static long hash64(String value) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /**
     * Trims the value and turns URL-encoded or doubled spaces into single spaces.
     */
    public static String correctSpace(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        return value.replace("%20", " ").replace('+', ' ').trim().replaceAll("\\s+", " ");
    }

    public static String decode(String value) {
        return Objects.isNull(value) ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * URL-encodes the value with spaces as %20.
     */
    public static String encode(String value) {
        return Objects.isNull(value) ? null : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String removeDoubleQuotePrefixAndSuffix(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String result = value.startsWith("\"") ? value.substring(1) : value;
        return result.endsWith("\"") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * The folder that holds blobs of the prefix: the prefix without its trailing separator.
     */
    public static String getCorrectedBlobPrefix(String prefix) {
        if (isEmpty(prefix)) {
            return "";
        }
        return prefix.endsWith("_") ? prefix.substring(0, prefix.length() - 1) : prefix;
    }

    public static String getCorrectedBlobPrefix(BlobPrefix prefix) {
        return getCorrectedBlobPrefix(Objects.isNull(prefix) ? null : prefix.getPrefix());
    }
}
