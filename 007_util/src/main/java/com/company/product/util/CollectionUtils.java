/*
 * Null-tolerant emptiness test: a null collection counts as empty.
 */
package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.util.Collection;

@UtilityClass
public final class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
