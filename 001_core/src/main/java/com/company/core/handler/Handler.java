/*
 * A unit of work run for one session: init hands it the session, handle runs it and returns its
 * result. The static handle runs a handler for a session, first checking (unless told not to) that
 * the session has not been cancelled or failed.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public interface Handler<T, S extends SessionFactory<?, ?>> {

    void init(S sessionFactory);

    T handle();

    static <T, S extends SessionFactory<?, ?>> T handle(Handler<T, ? super S> handler, S sessionFactory) {
        return handle(handler, sessionFactory, true);
    }

    /**
     * checkAborted false lets clean-up handlers run on a session that is already cancelled.
     */
    static <T, S extends SessionFactory<?, ?>> T handle(Handler<T, ? super S> handler, S sessionFactory, boolean checkAborted) {
        if (checkAborted) {
            sessionFactory.isAborted();
        }
        handler.init(sessionFactory);
        return handler.handle();
    }
}
