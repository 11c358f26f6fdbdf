/*
 * An object bound to one session.
 */
package com.company.core.factory;

import com.company.core.data.SessionFactory;

public interface SessionFactoryHolder<S extends SessionFactory<?, ?>> {
    S getSessionFactory();
}
