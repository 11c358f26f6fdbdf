/*
 * Holds two fixed values; Lombok generates the two-argument constructor, getters, equals, hashCode
 * and toString over both.
 */
package com.company.product.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public class ImmutablePair<A, B> implements Pair<A, B> {

    private final A one;
    private final B two;
}
