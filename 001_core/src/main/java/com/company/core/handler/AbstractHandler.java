/*
 * Base of the handlers: keeps the session given to init, runs doHandle, and runs child handlers
 * on the same session.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractHandler<T, S extends SessionFactory<?, ?>> implements Handler<T, S> {
    private S sessionFactory;

    @Override
    public void init(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public T handle() {
        return doHandle();
    }

    protected abstract T doHandle();

    protected <R> R handleChild(Handler<R, ? super S> child) {
        return Handler.handle(child, getSessionFactory());
    }

    protected <R> R handleChild(Handler<R, ? super S> child, boolean checkAborted) {
        return Handler.handle(child, getSessionFactory(), checkAborted);
    }
}
