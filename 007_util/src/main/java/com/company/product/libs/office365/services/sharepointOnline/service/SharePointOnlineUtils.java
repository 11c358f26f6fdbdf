package com.company.product.libs.office365.services.sharepointOnline.service;

import com.company.product.util.Constants;
import lombok.experimental.UtilityClass;
import org.apache.http.client.config.RequestConfig;

import java.nio.charset.StandardCharsets;

@UtilityClass
public final class SharePointOnlineUtils {

    private static final String UNSAFE = " \"<>\\^`{|}";

    /**
     * Settings for requests that may take long, such as file downloads.
     */
    public static RequestConfig createLongRequestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setConnectionRequestTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setSocketTimeout((int) (10 * Constants.MILLIS_IN_MINUTE))
                .build();
    }

    /**
     * Percent-encodes the characters a URL may not hold as they are (spaces, quotes, non-ASCII);
     * "?" is kept as the query separator. encodePercentAndHash also encodes "%" and "#", as in
     * file names, but keeps a "%" that starts an escape already made (e.g. "%20" in a $filter).
     */
    public static String encodeUrlWithoutQuestionMarkSubstitution(String url, boolean encodePercentAndHash) {
        return encode(url, encodePercentAndHash, false);
    }

    /**
     * Like encodeUrlWithoutQuestionMarkSubstitution(url, true), and a "?" inside a quoted literal
     * ('...') becomes %3F, so it is not taken as the start of the query.
     */
    public static String encodeUrlIncludingQuestionMarkSubstitution(String url) {
        return encode(url, true, true);
    }

    private static String encode(String url, boolean encodePercentAndHash, boolean quotedQuestionMark) {
        StringBuilder sb = new StringBuilder(url.length());
        boolean quoted = false;
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            char c = (char) (b & 0xff);
            if (c == '\'') {
                quoted = !quoted;
            }
            boolean unsafe = b < 0x21 || b == 0x7f || (b & 0x80) != 0 || UNSAFE.indexOf(c) >= 0
                    || (encodePercentAndHash && (c == '#' || (c == '%' && !(i + 2 < bytes.length
                            && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0))))
                    || (quotedQuestionMark && quoted && c == '?');
            if (unsafe) {
                sb.append('%').append(String.format("%02X", b & 0xff));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
