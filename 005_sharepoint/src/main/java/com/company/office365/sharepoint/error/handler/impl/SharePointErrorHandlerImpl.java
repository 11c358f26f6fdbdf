/*
 * The error handler of the SharePoint Graph gates and handlers: network failures (connection
 * reset or timed out, unknown host, no route, socket timeout) are repeated a limited number of
 * times, everything else is thrown.
 */
package com.company.office365.sharepoint.error.handler.impl;

import com.company.office365.sharepoint.util.SharePointUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sharePointErrorHandlerImpl")
@Scope("prototype")
public class SharePointErrorHandlerImpl extends BaseSharePointErrorHandler {

    @Override
    protected boolean isSpecificTimesRepeatingActionError(final Throwable throwable) {
        return SharePointUtils.sslExceptionConnectionResetErrorHasOccurred(throwable)
                || SharePointUtils.isSharePointApiConnectionTimedOutError(throwable)
                || SharePointUtils.unknownHostExceptionHasOccurred(throwable)
                || SharePointUtils.isNoRouteToHostException(throwable)
                || SharePointUtils.isSocketTimeoutException(throwable);
    }
}
