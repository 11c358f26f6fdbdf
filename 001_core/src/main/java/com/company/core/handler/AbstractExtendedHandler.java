/*
 * Base of the top-level job handlers (backup, delete backup) that run child handlers.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractExtendedHandler<T, S extends SessionFactory<?, ?>> extends AbstractHandler<T, S> {
}
