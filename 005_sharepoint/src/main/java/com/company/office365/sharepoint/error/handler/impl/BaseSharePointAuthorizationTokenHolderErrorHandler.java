/*
 * Error handler of a gate that holds an authorization token: a failure that shows the token is
 * no longer valid refreshes the token and repeats the call a limited number of times.
 */
package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.error.handler.RepetitionType;

public abstract class BaseSharePointAuthorizationTokenHolderErrorHandler extends BaseSharePointErrorHandler {

    protected abstract boolean isInvalidAuthenticationTokenError(Throwable throwable);

    protected abstract void refreshAuthorizationToken();

    @Override
    protected RepetitionType getFailedActionRepetitionType(final Throwable throwable, final int attemptNumber) {
        if (isInvalidAuthenticationTokenError(throwable)) {
            refreshAuthorizationToken();
            return RepetitionType.REPEAT_SPECIFIC_TIMES;
        }
        return super.getFailedActionRepetitionType(throwable, attemptNumber);
    }
}
