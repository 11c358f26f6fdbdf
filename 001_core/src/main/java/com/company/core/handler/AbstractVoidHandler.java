/*
 * A handler without result: subclasses implement voidHandle.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractVoidHandler<S extends SessionFactory<?, ?>> extends AbstractHandler<Void, S> {

    /**
     * Final, so subclasses do all their work in voidHandle and cannot override this step.
     */
    @Override
    protected final Void doHandle() {
        voidHandle();
        // Handler.handle therefore always returns null for these handlers.
        return null;
    }

    protected abstract void voidHandle();
}
