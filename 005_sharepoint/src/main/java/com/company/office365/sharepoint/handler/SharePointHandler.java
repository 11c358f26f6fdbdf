/*
 * A handler of a SharePoint session. Failures are raised as CommonException; calls that may fail
 * for a while go through the handler's SharePoint error handler, when it provides one.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.handler.Handler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.impl.BaseSharePointErrorHandler;
import com.company.product.exception.CommonException;

import java.util.function.Supplier;

public interface SharePointHandler<T> extends Handler<T, SharePointSessionFactory<?, ?>> {

    default void throwError(Throwable throwable) {
        throw CommonException.cast(throwable);
    }

    default void throwError(String message) {
        throw CommonException.newBuilder().setMessage("%s", message).build();
    }

    default void throwError(String message, Throwable throwable) {
        throw CommonException.newBuilder().setMessage("%s", message).setCause(throwable).build();
    }

    /**
     * Runs the supplier, repeating it on failures the handler's SharePoint error handler allows to
     * repeat.
     */
    default <R> R handleError(Supplier<R> supplier) {
        if (this instanceof ErrorHandlingProvider provider
                && provider.getErrorHandler() instanceof BaseSharePointErrorHandler errorHandler) {
            return errorHandler.handleFailedActionRepetition(supplier, null, null);
        }
        return supplier.get();
    }
}
