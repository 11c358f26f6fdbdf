/*
 * An HTTP 401 or 403 from EWS, with the correlation data of the response (request-id,
 * x-ms-diagnostics, WWW-Authenticate) and whether the refused token has been renewed since. It
 * keeps the message of the EWS HttpErrorException it wraps, so checks on "(401)" or "(403)" still
 * work, and that exception is its cause.
 */
package com.company.office365.outlook.service;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException;

public class EwsHttpErrorException extends HttpErrorException {

    private final String requestId;
    private final String diagnostics;
    private final String wwwAuthenticate;
    private final boolean renewed;

    public EwsHttpErrorException(Exception webException, int status, String requestId, String diagnostics,
                                 String wwwAuthenticate, boolean renewed) {
        super(Objects.nonNull(webException) ? webException.getMessage()
                : String.format("The remote server returned an error: (%d)", status), status);
        initCause(webException);
        this.requestId = requestId;
        this.diagnostics = diagnostics;
        this.wwwAuthenticate = wwwAuthenticate;
        this.renewed = renewed;
    }

    /**
     * The first EwsHttpErrorException in the cause chain of th (th included), or null.
     */
    public static EwsHttpErrorException find(Throwable th) {
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = th; Objects.nonNull(current) && visited.add(current); current = current.getCause()) {
            if (current instanceof EwsHttpErrorException found) {
                return found;
            }
        }
        return null;
    }

    /**
     * A 401 whose token has been renewed since: the same call made again takes the new token.
     */
    public boolean isStaleTokenRejected() {
        return getHttpErrorCode() == 401 && renewed;
    }

    public boolean isTokenRenewed() {
        return renewed;
    }

    public String getDiagnostics() {
        return String.format("status: %d, request-id: \"%s\", x-ms-diagnostics: \"%s\", WWW-Authenticate: \"%s\"",
                getHttpErrorCode(), requestId, diagnostics, wwwAuthenticate);
    }
}
