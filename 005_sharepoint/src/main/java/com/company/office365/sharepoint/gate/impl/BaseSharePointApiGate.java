/*
 * Base of the SharePoint gates: the session they serve, the property holder, and failure handling
 * through the session's SharePoint error handler, which repeats a failed call as long as the
 * failure allows.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.RepetitionType;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.impl.BaseSharePointErrorHandler;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.product.exception.CommonException;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.util.ThreadUtils;

import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseSharePointApiGate {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    protected SharePointOnlineHelper sharePointOnlineHelper;

    private SharePointSessionFactory<?, ?> sessionFactory;
    private BaseSharePointErrorHandler errorHandler;

    /**
     * Binds the gate, its error handler and its REST helper to the session it serves.
     */
    public void init(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = (SharePointSessionFactory<?, ?>) sessionFactory;
        this.sharePointOnlineHelper = new SharePointOnlineHelper(sessionFactory);
        if (errorHandler != null) {
            errorHandler.setSessionFactory(sessionFactory);
        }
    }

    public SharePointSessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    public BaseSharePointErrorHandler getErrorHandler() {
        return errorHandler;
    }

    protected void setErrorHandler(BaseSharePointErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        if (sessionFactory != null) {
            errorHandler.setSessionFactory(sessionFactory);
        }
    }

    protected <R> R handleError(Supplier<R> supplier) {
        return handleError(supplier, null);
    }

    /**
     * Runs the supplier, repeating it on failures the error handler (or the given check) allows to
     * repeat; other failures are thrown. Repetition stops when the session is aborted.
     */
    protected <R> R handleError(Supplier<R> supplier, BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition) {
        return errorHandler.handleFailedActionRepetition(supplier, checkFailedActionRepetition, this::isSessionFactoryAborted);
    }

    protected boolean isSessionFactoryAborted() {
        return sessionFactory.isCanceled() || sessionFactory.hasError();
    }

    protected void throwError(Throwable throwable) {
        throw CommonException.cast(throwable);
    }

    protected void throwError(String message) {
        throw CommonException.build(message);
    }

    protected void throwError(String message, Throwable throwable) {
        throw CommonException.newBuilder().setMessage("%s", message).setCause(throwable).build();
    }

    protected void processLogException(String requestUrl, String message, SharePointOnlineServiceException exception) {
        sessionFactory.error(String.format("%s failed (URL = \"%s\", status code = %d): %s",
                message, requestUrl, exception.getStatusCode(), exception.getMessage()), exception);
    }

    protected void sleep(long timeout, TimeUnit timeUnit) {
        ThreadUtils.sleep(timeUnit.toMillis(timeout));
    }
}
