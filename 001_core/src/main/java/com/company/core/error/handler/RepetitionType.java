/*
 * Whether a failed action is tried again: not at all, until it succeeds, or a limited number of
 * times.
 */
package com.company.core.error.handler;

public enum RepetitionType {
    DO_NOT_REPEAT,
    REPEAT_ENDLESSLY,
    REPEAT_SPECIFIC_TIMES
}
