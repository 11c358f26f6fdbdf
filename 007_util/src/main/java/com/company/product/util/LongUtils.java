package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.util.Arrays;
import java.util.Objects;

@UtilityClass
public final class LongUtils {

    /**
     * The sum of the values, nulls counting as 0.
     */
    public static long longSum(Long... values) {
        return Arrays.stream(values).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
    }
}
