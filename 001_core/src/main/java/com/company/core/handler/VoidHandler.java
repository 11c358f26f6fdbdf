/*
 * A handler without result whose own voidHandle does nothing: the entry returns it for commands
 * done inline or not needing work, and subclasses override voidHandle when they have work.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public class VoidHandler<S extends SessionFactory<?, ?>> extends AbstractVoidHandler<S> {

    @Override
    protected void voidHandle() {
    }
}
