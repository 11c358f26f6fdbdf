/*
 * Base of the top-level job handlers (backup, delete backup) that run child handlers; it holds the
 * error handler its subclasses hand their failing actions to.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.ErrorHandlingProvider;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractExtendedHandler<T, S extends SessionFactory<?, ?>> extends AbstractHandler<T, S>
        implements ErrorHandlingProvider {

    private ErrorHandler errorHandler;
}
