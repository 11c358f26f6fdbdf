/*
 * A task whose body may throw any Throwable, checked or unchecked.
 */
package com.company.product.util.wrapper;

@FunctionalInterface
public interface ThrowableTask {

    void run() throws Throwable;
}
