/*
 * Base of the SharePoint handlers: the SharePoint properties and the SharePoint error handler,
 * which is bound to the session on init.
 */
package com.company.office365.sharepoint.handler;

import com.company.core.error.handler.ErrorHandler;
import com.company.core.handler.AbstractHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.SharePointErrorHandlingProvider;
import com.company.office365.sharepoint.error.handler.impl.SharePointErrorHandlerImpl;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements SharePointErrorHandlingProvider, so code holding the handler can reach its SharePoint
 * error handler through getErrorHandler.
 */
public abstract class AbstractSharePointHandler<T> extends AbstractHandler<T, SharePointSessionFactory<?, ?>>
        implements SharePointHandler<T>, SharePointErrorHandlingProvider {

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    /**
     * Injected through the setter below. It stays null when no bean is wired, and getErrorHandler
     * then returns null.
     */
    private SharePointErrorHandlerImpl errorHandler;

    @Autowired
    public void setErrorHandler(SharePointErrorHandlerImpl errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory) {
        // The base init runs first; only after it is the error handler given the same session
        // factory.
        super.init(sessionFactory);
        // The null check lets init succeed on a handler that never had an error handler injected.
        if (Objects.nonNull(errorHandler)) {
            errorHandler.setSessionFactory(sessionFactory);
        }
    }
}
