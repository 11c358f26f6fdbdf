/*
 * Walks a throwable's cause chain to find the root cause, the first cause of a given type, all
 * causes of a type, or signs of heap exhaustion, and formats stack traces as text.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.util.wrapper.ThrowableTask;
import lombok.experimental.UtilityClass;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@UtilityClass
public final class ThrowableUtils {

    /**
     * Swallows a failure only when its class is exactly clazz, so a subclass or any other type is
     * rethrown wrapped by CommonException.build; a null clazz swallows every failure.
     */
    public static void silentlyContinue(ThrowableTask proc, Class<? extends Throwable> clazz) {
        try {
            proc.run();
        }
        catch (Throwable th) {
            if (Objects.nonNull(clazz) && !Objects.equals(th.getClass(), clazz)) {
                throw CommonException.build(th);
            }
        }
    }

    public static Throwable getReason(Throwable th) {
        return getCauseClass(th, null);
    }

    /**
     * Returns the first throwable in the chain, th included, that is an instance of clazz, or null
     * if none is; a null clazz yields the last cause. Example: A caused by CommonException B
     * caused by C gives B for CommonException. th must not be null.
     */
    public static Throwable getCauseClass(Throwable th, Class<? extends Exception> clazz) {
        Throwable reason = th;
        while (Objects.nonNull(reason.getCause())) {
            if (Objects.nonNull(clazz) && clazz.isInstance(reason)) {
                break;
            }
            reason = reason.getCause();
        }
        if (Objects.nonNull(clazz) && !clazz.isInstance(reason)) {
            return null;
        }
        return reason;
    }

    public static boolean isOutOfMemory(Throwable th) {
        while (Objects.nonNull(th)) {
            if (th instanceof OutOfMemoryError) {
                return true;
            }
            String msg = th.getMessage();
            // Also matches wrappers that carry only the error's text, with both OutOfMemoryError
            // and Java heap space in the message.
            if (Objects.nonNull(msg) && msg.contains("OutOfMemoryError") && msg.contains("Java heap space")) {
                return true;
            }
            th = th.getCause();
        }
        return false;
    }

    /**
     * The full printed stack trace, causes included, as one string.
     */
    public static String stackToString(Throwable th) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        th.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Returns the first throwable in the chain, the argument included, that is an instance of cls,
     * already cast; null when none matches or throwable is null.
     */
    public static <T> T getTypifiedThrowable(Throwable throwable, Class<T> cls) {
        T typifiedException = null;
        while (Objects.nonNull(throwable)) {
            if (cls.isInstance(throwable)) {
                typifiedException = cls.cast(throwable);
                break;
            }
            throwable = throwable.getCause();
        }
        return typifiedException;
    }

    /**
     * Collects every throwable in the chain that is an instance of cls, outermost first; an empty
     * list when none match.
     */
    public static <T> List<T> getTypifiedThrowableList(Throwable throwable, Class<T> cls) {
        List<T> typifiedThrowableList = new ArrayList<>();
        while (Objects.nonNull(throwable)) {
            if (cls.isInstance(throwable)) {
                typifiedThrowableList.add(cls.cast(throwable));
            }
            throwable = throwable.getCause();
        }
        return typifiedThrowableList;
    }
}
