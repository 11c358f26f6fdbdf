/*
 * A page or item that could not be read and was skipped: its URL and the HTTP status of the
 * last attempt.
 */
package com.company.core.util;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import org.springframework.http.HttpStatus;

@Getter
@RequiredArgsConstructor
public class SkipItem {
    private final String url;
    private final HttpStatus statusCode;
}
