package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class StreamUtils {

    /**
     * Closes a stream, socket or other AutoCloseable quietly; anything else is left alone.
     */
    public static void close(Object resource) {
        if (resource instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ex) {
                CommonException.ignore(ex);
            }
        }
    }
}
