package com.company.product.dao.data;

import lombok.Getter;

import java.io.Serializable;

/**
 * A negated filter value: a column holding it filters with "<>" (or "NOT IN" for a collection).
 */
@Getter
public final class Condition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    private Condition(Object value) {
        this.value = value;
    }

    public static Condition create(Object value) {
        return new Condition(value);
    }

    @Override
    public String toString() {
        return "NOT " + value;
    }
}
