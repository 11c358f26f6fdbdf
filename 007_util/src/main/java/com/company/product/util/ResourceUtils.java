/*
 * Null-tolerant close and flush: a close failure is swallowed, while a flush failure is rethrown
 * as CommonException, so the caller learns that buffered data may not have reached its target.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.Objects;

@UtilityClass
public final class ResourceUtils {

    /**
     * Closes quietly.
     */
    public static void close(Closeable closeable) {
        if (Objects.isNull(closeable)) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            CommonException.ignore(ex);
        }
    }

    public static void flush(Flushable flushable) {
        if (Objects.isNull(flushable)) {
            return;
        }
        try {
            flushable.flush();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
