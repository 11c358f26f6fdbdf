/*
 * Specialises the retry handler for SharePoint API calls. Connection resets, timeouts, unknown or
 * unreachable hosts, socket timeouts and conflict responses are repeated up to the base limit.
 * Security-validation timeouts and unauthorized responses count as an invalid token, which is
 * answered by flagging the gate to refresh its access token. Prototype scope gives every lookup a
 * fresh instance, so each one holds its own session factory.
 */
package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.util.SharePointUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointApiErrorHandlerImpl extends BaseSharePointAuthorizationTokenHolderErrorHandler implements ErrorHandler {

    /**
     * Separate from isIgnorableError, which the retry loop consults. This check matches a given
     * message against the SharePoint service exception.
     */
    public boolean isIgnorableException(final Throwable throwable, final String ignorableErrorMessage) {
        return SharePointUtils.isSharePointOnlineServiceExceptionMessage(throwable, ignorableErrorMessage);
    }

    @Override
    protected boolean isSpecificTimesRepeatingActionError(final Throwable throwable) {
        return SharePointUtils.sslExceptionConnectionResetErrorHasOccurred(throwable) ||
               SharePointUtils.isSharePointApiConnectionTimedOutError(throwable) ||
               SharePointUtils.unknownHostExceptionHasOccurred(throwable) ||
               SharePointUtils.isNoRouteToHostException(throwable) ||
               SharePointUtils.isSocketTimeoutException(throwable) ||
               SharePointUtils.isSharePointOnlineServiceExceptionConflictStatusCode(throwable);
    }

    @Override
    protected boolean isInvalidAuthenticationTokenError(final Throwable throwable) {
        return SharePointUtils.isSharePointApiSecurityValidationForThisPageHasTimedOutError(throwable) ||
               SharePointUtils.isSharePointOnlineServiceExceptionUnauthorized(throwable);
    }

    @Override
    protected void refreshAuthorizationToken() {
        // Only sets a flag on the session's gate; the token is not refreshed here. The gate reads
        // the flag through isNeedToRefreshAccessToken.
        SharePointUtils.getSharePointApiGate(getSessionFactory()).setNeedToRefreshAccessToken();
    }
}
