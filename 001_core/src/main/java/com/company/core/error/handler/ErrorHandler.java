/*
 * Decides how failures of a session's actions are treated; bound to the session before use.
 */
package com.company.core.error.handler;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

public interface ErrorHandler {

    void setSessionFactory(SessionFactory<?, ?> sessionFactory);

    /**
     * A failure judged ignorable is only logged.
     */
    default void logIgnorableException(Throwable throwable) {
        CommonException.ignore(throwable);
    }
}
