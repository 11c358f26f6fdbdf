/*
 * Null-tolerant unboxing: only Boolean.TRUE gives true.
 */
package com.company.product.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class BooleanUtils {

    public static boolean toPrimitive(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
