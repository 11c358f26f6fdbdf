/*
 * Read access to two values, each with its own type.
 */
package com.company.product.dto;

public interface Pair<A, B> {

    A getOne();

    B getTwo();
}
