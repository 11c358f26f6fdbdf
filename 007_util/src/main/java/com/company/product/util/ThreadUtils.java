/*
 * Sleep, future-waiting and thread-naming helpers. sleep converts to milliseconds, sleeps, and
 * then notifies an optional callback set through initSleepCallback. The renameThread overloads
 * that take a task give the current thread a "/"-joined name for the task's duration. They keep
 * the first original name in a ThreadLocal and restore it in a finally block. waitingForStart
 * hands a task to an executor and blocks the caller until a worker thread has begun running it.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

@UtilityClass
public final class ThreadUtils {

    /**
     * Optional hook, null until initSleepCallback, called after sleeps that ask for it with the
     * start time from DatetimeUtils.nowMillis and the label "sleep".
     */
    private static BiConsumer<Long, String> sleepCallback;
    /**
     * Full thread name prefixes and the short forms renameThread puts in their place;
     * session-factory-thread-3 becomes sft-3.
     */
    public static final String SIMPLE_THREAD_PREFIX = "simple-thread";
    public static final String SIMPLE_THREAD_SHORT_PREFIX = "st";
    public static final String TRANSPORTER_THREAD_PREFIX = "transporter-thread";
    public static final String TRANSPORTER_THREAD_SHORT_PREFIX = "tt";
    public static final String SESSION_FACTORY_THREAD_PREFIX = "session-factory-thread";
    public static final String SESSION_FACTORY_THREAD_SHORT_PREFIX = "sft";
    public static final String UNDEFINED_THREAD_PREFIX = "undefined-thread";

    public static final String READER_THREAD_NAME = "reader";
    public static final String WRITER_THREAD_NAME = "writer";
    public static final String REPORT_THREAD_NAME = "reporter";
    public static final String TRANSPORTER_THREAD_NAME = "transporter";

    /**
     * The thread's name before its first renameThread call, cleared by resetThreadName.
     */
    private static final ThreadLocal<String> THREAD_NAME = new ThreadLocal<>();

    public static void initSleepCallback(BiConsumer<Long, String> sleepCallback) {
        ThreadUtils.sleepCallback = sleepCallback;
    }

    public static void sleep(long milliseconds) {
        sleep(milliseconds, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long time, TimeUnit unit) {
        sleep(time, unit, false, true);
    }

    /**
     * @param time - sleep time in the given unit; values not greater than 0 are treated as 1
     * @param callback - whether the sleep callback is notified about the time spent
     */
    public static void sleep(long time, TimeUnit unit, boolean throwable, boolean callback) {
        // Zero or negative time becomes 1 in the given unit before conversion, so sleep(0,
        // SECONDS) waits 1000 ms.
        if (time <= 0) {
            time = 1;
        }
        time = unit.toMillis(time);
        long start = DatetimeUtils.nowMillis();
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException ex) {
            // When throwable is false, an interruption ends the sleep early and the method returns
            // normally, with the thread's interrupt flag set again.
            if (throwable) {
                throw CommonException.build(ex);
            } else {
                Thread.currentThread().interrupt();
            }
        }
        finally {
            // Inside finally, so the callback also runs after an interrupted sleep.
            if (callback && Objects.nonNull(sleepCallback)) {
                sleepCallback.accept(start, "sleep");
            }
        }
    }

    public static String getName() {
        return current().getName();
    }

    public static Thread current() {
        return Thread.currentThread();
    }

    @SuppressWarnings("UnusedReturnValue")
    public static Thread runNewThread(Runnable run) {
        // The thread returned is whatever ExecuteUtils.async gives for the runnable.
        return ExecuteUtils.async(run::run);
    }

    public static void waitCompleteFuture(Future<?> future) {
        waitCompleteFutures(Collections.singletonList(future));
    }
    public static void waitCompleteFutures(List<Future<?>> futures) {
        // A null or empty list returns at once.
        if (org.springframework.util.CollectionUtils.isEmpty(futures)) {
            return;
        }
        try {
            // Futures are awaited in list order; the first failure ends the waiting, and later
            // futures are not checked.
            for (Future<?> future : futures) {
                future.get();
            }
        }
        catch (Throwable th) {
            // Out-of-memory anywhere in the cause chain takes precedence and is wrapped.
            if (ThrowableUtils.isOutOfMemory(th)) {
                throw CommonException.build(th);
            }
            // Otherwise the outermost CommonException in the chain, for example one from the task
            // wrapped in ExecutionException by Future.get, is rethrown unchanged, keeping its own
            // message.
            Throwable commonException = ThrowableUtils.getCauseClass(th, CommonException.class);
            if (Objects.nonNull(commonException)) {
                throw (CommonException) commonException;
            }
            throw CommonException.build(th);
        }
    }

    /**
     * Example: on thread transporter-thread-7 with includeCurrentName and args ("reader", null,
     * 2), the name becomes tt-7/reader/2; lastIndexOf keeps the dash before the number.
     */
    private static void renameThread(boolean includeCurrentName, Object... args) {
        // remember the current name if needed and rename
        String threadName = getName();
        List<String> parts = new ArrayList<>(args.length);
        if (includeCurrentName) {
            String name = threadName;
            if (name.startsWith(SESSION_FACTORY_THREAD_PREFIX)) {
                name = SESSION_FACTORY_THREAD_SHORT_PREFIX + name.substring(name.lastIndexOf("-"));
            } else if (name.startsWith(TRANSPORTER_THREAD_PREFIX)) {
                name = TRANSPORTER_THREAD_SHORT_PREFIX + name.substring(name.lastIndexOf("-"));
            } else if (name.startsWith(SIMPLE_THREAD_PREFIX)) {
                name = SIMPLE_THREAD_SHORT_PREFIX + name.substring(name.lastIndexOf("-"));
            }
            parts.add(name);
        }

        // null arguments are skipped
        for (Object arg : args) {
            if (!Objects.isNull(arg)) {
                parts.add(arg.toString());
            }
        }
        String name = String.join("/", parts);
        // With no parts, such as a reset when nothing was saved, the current name is kept and the
        // problem is passed to CommonException.ignore.
        if (StringUtils.isEmpty(name)) {
            CommonException.ignore(CommonException.newBuilder().setMessage("Empty thread name after reset. Keep current name: \"%s\"", threadName).build());
            name = threadName;
        }
        current().setName(name);
        // Only the first rename saves the name, so a reset restores the name the thread had before
        // the outermost rename.
        if (Objects.isNull(THREAD_NAME.get())) {
            THREAD_NAME.set(threadName);
        }
    }

    private static void resetThreadName() {
        try {
            // Renames to the saved name alone; the ThreadLocal is cleared even if renaming throws,
            // so a pooled thread does not carry it into its next task.
            renameThread(false, THREAD_NAME.get());
        }
        finally {
            THREAD_NAME.remove();
        }
    }

    public static void renameThread(Runnable runnable, Object... args) {
        renameThread(() -> {
            runnable.run();
            return null;
        }, args);
    }

    /**
     * Rename, task and reset share one try, so the name is restored even when the task or the
     * rename throws.
     */
    public static <T> T renameThread(Supplier<T> supplier, Object... args) {
        String previousName = getName();
        String savedName = THREAD_NAME.get();
        try {
            renameThread(true, args);
            return supplier.get();
        }
        finally {
            if (Objects.isNull(savedName)) {
                resetThreadName();
            } else {
                current().setName(previousName);
            }
        }
    }

    /**
     * Returns once a worker has started the task, not when it finishes.
     */
    public static void waitingForStart(ExecutorService executorService, Runnable runnable) {
        StartWaitingRunnable run = new StartWaitingRunnable(runnable);
        executorService.execute(run);
        run.waitForStart();
    }

    /**
     * Sets the name directly, for example ("reader", "2") gives reader-2, and saves nothing for a
     * later reset.
     */
    public static void renameThread(String name, String suffix) {
        Thread.currentThread().setName(String.join("-", name, suffix));
    }

    static class StartWaitingRunnable implements Runnable {
        private final Runnable runnable;
        private volatile boolean wasRun;

        public StartWaitingRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // wasRun is set under the same lock that waitForStart checks it under, so a start that
            // happened before the wait is seen and the wait is skipped; notifyAll takes effect
            // only when this block releases the lock, after wasRun is true.
            synchronized (this) {
                notifyAll();
                wasRun = true;
            }
            // The task runs outside the lock, so the waiting caller is released before the task
            // does any work.
            runnable.run();
        }

        public void waitForStart() {
            try {
                synchronized (this) {
                    while (!wasRun) {
                        wait();
                    }
                }
            }
            catch (InterruptedException e) {
                // An interrupted wait becomes a CommonException.
                throw CommonException.build(e);
            }
        }
    }
}
