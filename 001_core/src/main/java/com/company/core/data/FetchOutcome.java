/*
 * How the last fetch made with a GateCriteria ended, recorded on the criteria by the code that
 * executed it so that the caller can tell a real "not found" from an exhausted retry.
 */
package com.company.core.data;

public enum FetchOutcome {
    FOUND,
    AUTHORITATIVE_NOT_FOUND,
    TRANSIENT_FAILURE_RETRY_EXHAUSTED,
    PERMANENT_FAILURE
}
