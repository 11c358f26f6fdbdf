/*
 * Per-request log files. initLogger returns a logger that appends to "<logPath>/<name>.log"
 * (logPath from -DlogPath, default "logs"); a logger stays open and is handed out again for the
 * same name (repository loggers live on) until destroyLogger closes it. deleteLogFile removes its
 * file and renameLogFile appends the final state to the name, e.g.
 * "USER_MAILBOX_BACKUP_42_COMPLETED.log".
 */
package com.company.core.util;

import com.company.product.exception.CommonException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.AbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Writes per-session log lines straight to plain files, without any logging framework
 * configuration. initLogger creates or reuses one SessionLogger per name in a shared map,
 * destroyLogger closes it and drops it from the map, and the file helpers act on the file the
 * logger was bound to when it was made. A SessionLogger opens its file lazily on its first enabled
 * write, in append mode, and serializes writes on its own monitor. Info, warn and error are always
 * written, debug depends on the flag last passed to initLogger for that name, and trace is never
 * written.
 */
public final class LoggerUtils {

    /**
     * Millisecond timestamp in local time at the start of every line.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Keyed by logger name; an entry stays until destroyLogger removes it, so repeated initLogger
     * calls with one name share a single logger and a single writer.
     */
    private static final ConcurrentMap<String, SessionLogger> LOGGERS = new ConcurrentHashMap<>();

    private LoggerUtils() {
    }

    public static File getLogFolder() {
        // A relative path, including the default "logs", resolves against the working directory of
        // the process.
        return new File(System.getProperty("logPath", "logs"));
    }

    public static Logger initLogger(String name, boolean debug) {
        File folder = getLogFolder();
        // An existing folder makes mkdirs return false, which is harmless here; the log file
        // itself is only created by the first write.
        folder.mkdirs();
        SessionLogger logger = LOGGERS.computeIfAbsent(name, n -> new SessionLogger(n, new File(folder, n + ".log")));
        // The flag is set on every call, so it also changes debug output for every other holder of
        // the same shared logger.
        logger.setDebug(debug);
        return logger;
    }

    public static void destroyLogger(Logger logger) {
        if (logger instanceof SessionLogger sessionLogger) {
            // The two-argument remove drops the entry only while it still maps to this very
            // logger, so a newer logger registered under the same name is left in place.
            LOGGERS.remove(sessionLogger.getName(), sessionLogger);
            sessionLogger.close();
        }
    }

    public static void deleteLogFile(Logger logger) {
        if (logger instanceof SessionLogger sessionLogger) {
            sessionLogger.getFile().delete();
        }
    }

    /**
     * The debug flag is part of the name only for debug sessions, e.g. "..._FAILED_debug.log". A
     * logger that never wrote has no file to rename.
     */
    public static void renameLogFile(Status.State state, Logger logger, boolean debug) {
        if (logger instanceof SessionLogger sessionLogger) {
            File file = sessionLogger.getFile();
            if (!file.exists()) {
                return;
            }
            // For name "A_7", state COMPLETED and debug false the file becomes "A_7_COMPLETED.log"
            // in the same folder; the state's enum name is used as is.
            String name = sessionLogger.getName() + "_" + state + (debug ? "_debug" : "") + ".log";
            if (!file.renameTo(new File(file.getParentFile(), name))) {
                throw CommonException.build("Cannot rename log file \"%s\" to \"%s\"", file.getAbsolutePath(), name);
            }
        }
    }

    /**
     * The text form of the object in Base64, so that content that would break a log line can
     * still be logged.
     */
    public static String objectToBase64(Object object) {
        // A null object is encoded as the text "null", so the result is never null.
        return Base64.getEncoder().encodeToString(String.valueOf(object).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the file a session logger writes to, or null for any other logger.
     */
    public static File getLogFile(Logger logger) {
        return logger instanceof SessionLogger sessionLogger ? sessionLogger.getFile() : null;
    }

    private static final class SessionLogger extends AbstractLogger {
        private final File file;
        /**
         * Volatile because initLogger can set it from another thread while isDebugEnabled reads it
         * without taking the lock.
         */
        private volatile boolean debug;
        /**
         * Guarded by this logger's monitor; null before the first write and again after close, and
         * a write that finds it null opens the file for appending.
         */
        private Writer writer;

        private SessionLogger(String name, File file) {
            this.name = name;
            this.file = file;
        }

        void setDebug(boolean debug) {
            this.debug = debug;
        }

        File getFile() {
            return file;
        }

        /**
         * Synchronized with the write path, so closing never interrupts a line that is being
         * written.
         */
        synchronized void close() {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    CommonException.ignore(ex);
                }
                writer = null;
            }
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected synchronized void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
                                                                Object[] arguments, Throwable throwable) {
            try {
                if (writer == null) {
                    writer = new FileWriter(file, true);
                }
                // The PrintWriter only wraps the shared writer and is not closed, since closing it
                // would also close the file.
                PrintWriter out = new PrintWriter(writer);
                // One line per call: timestamp, the level padded to five characters such as "INFO
                // ", the thread name in brackets such as "[main]", then the message with each {}
                // replaced by the next argument.
                out.printf("%s %-5s [%s] %s%n", LocalDateTime.now().format(TIME_FORMAT), level, Thread.currentThread().getName(),
                        MessageFormatter.basicArrayFormat(messagePattern, arguments));
                if (throwable != null) {
                    throwable.printStackTrace(out);
                }
                // Flushing after every entry puts the line in the file at once, so the file holds
                // everything logged so far when it is read or renamed.
                out.flush();
            } catch (IOException ex) {
                CommonException.ignore(ex);
            }
        }

        @Override
        public boolean isTraceEnabled() {
            // AbstractLogger checks these flags before it formats anything, so trace calls are
            // dropped without building the message.
            return false;
        }

        @Override
        public boolean isTraceEnabled(Marker marker) {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return debug;
        }

        @Override
        public boolean isDebugEnabled(Marker marker) {
            return debug;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled(Marker marker) {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled(Marker marker) {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled(Marker marker) {
            return true;
        }
    }
}
