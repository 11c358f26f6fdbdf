/*
 * Certificate fingerprints as text: the digest of the encoded certificate in upper-case hex pairs
 * joined by ':', e.g. "3F:A0:...", and back to the digest bytes.
 */
package com.ralvidex.nbr.controller.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.UtilityClass;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

@UtilityClass
public final class HashUtils {

    private static final HexFormat FINGERPRINT_FORMAT = HexFormat.ofDelimiter(":").withUpperCase();

    @Getter
    @AllArgsConstructor
    public enum FingerprintType {
        TRANSPORTER("SHA-256");

        private final String algorithm;
    }

    public static String fingerprint(byte[] data, FingerprintType type) {
        return FINGERPRINT_FORMAT.formatHex(digest(data, type));
    }

    public static byte[] decodeFingerprint(String fingerprint) {
        return FINGERPRINT_FORMAT.parseHex(fingerprint);
    }

    public static byte[] digest(byte[] data, FingerprintType type) {
        try {
            return MessageDigest.getInstance(type.getAlgorithm()).digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
