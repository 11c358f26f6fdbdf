/*
 * An object whose failing actions are handled by an ErrorHandler.
 */
package com.company.core.error.handler;

public interface ErrorHandlingProvider {
    ErrorHandler getErrorHandler();
}
