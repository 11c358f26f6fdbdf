package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.util.concurrent.Callable;

@UtilityClass
public final class RetryUtils {

    /**
     * Calls the task, and again up to retries more times after a failure, sleeping between tries;
     * the last failure is thrown.
     */
    public static <T> T retry(int retries, long sleepMillis, Callable<T> task) {
        for (int attempt = 0; ; attempt++) {
            try {
                return task.call();
            } catch (Exception ex) {
                if (attempt >= retries) {
                    throw CommonException.cast(ex);
                }
                ThreadUtils.sleep(sleepMillis);
            }
        }
    }
}
