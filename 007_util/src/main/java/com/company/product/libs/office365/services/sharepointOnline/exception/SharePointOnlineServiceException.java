package com.company.product.libs.office365.services.sharepointOnline.exception;

import lombok.Getter;

/**
 * A failed SharePoint REST call; statusCode is the HTTP status, 0 when there was no reply.
 */
@Getter
public class SharePointOnlineServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public SharePointOnlineServiceException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public SharePointOnlineServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.statusCode = cause instanceof SharePointOnlineServiceException sp ? sp.getStatusCode() : 0;
    }
}
