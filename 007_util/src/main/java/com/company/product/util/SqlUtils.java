/*
 * Loads the text of SQL scripts from the class path and caches it for the whole process, keyed by
 * the formatted resource path, and closes JDBC result sets and statements while ignoring errors
 * from closing. loadScript builds the path, and read runs only for a path not yet in the cache.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

@UtilityClass
public final class SqlUtils {

    /**
     * A missing script is cached as "" too, so it is not looked up again; ConcurrentHashMap lets
     * many threads load scripts at once.
     */
    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    /**
     * The text of a class-path script: folderPattern is a path with one "%s" for the script name,
     * e.g. ("com/company/core/script/file/%s", "delete.sql"). A missing script gives "".
     */
    public static String loadScript(String folderPattern, String name) {
        // If read throws, computeIfAbsent records no entry, so a later call for the same path
        // tries again.
        return SCRIPTS.computeIfAbsent(String.format(folderPattern, name), SqlUtils::read);
    }

    private static String read(String path) {
        // Uses the thread's context class loader, or this class's loader when the context loader
        // is null.
        ClassLoader loader = Objects.requireNonNullElse(Thread.currentThread().getContextClassLoader(), SqlUtils.class.getClassLoader());
        try (InputStream is = loader.getResourceAsStream(path)) {
            return Objects.isNull(is) ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot read script \"%s\"", path);
        }
    }

    /**
     * Either argument may be null. The result set is closed before the statement, and a failure
     * closing it does not stop the statement from being closed.
     */
    public static void close(ResultSet rs, Statement statement) {
        try {
            if (Objects.nonNull(rs)) {
                rs.close();
            }
        } catch (SQLException ex) {
            CommonException.ignore(ex);
        }
        try {
            if (Objects.nonNull(statement)) {
                statement.close();
            }
        } catch (SQLException ex) {
            CommonException.ignore(ex);
        }
    }
}
