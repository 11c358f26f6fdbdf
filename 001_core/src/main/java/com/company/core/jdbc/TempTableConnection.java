/*
 * Gives a session one dedicated database connection for its temporary table and keeps it in the
 * session factory's cache, so later code can look it up by the DAO's table. open() creates and
 * caches it, and find() returns the cached instance without removing it. execute() runs statements
 * on that single connection under a lock. close() must come last: it removes the cache entry, then
 * drops the table and closes the connection under the same lock that execute() takes.
 */
package com.company.core.jdbc;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;

import java.sql.Connection;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

// Dedicated connection that holds a session's temporary table; the table is dropped on close().
// Not used for stream repositories.
public final class TempTableConnection implements AutoCloseable {

    private final SessionFactory<?, ?> sessionFactory;
    private final String tableName;
    private final Connection connection;
    /**
     * Backed by a SingleConnectionDataSource with suppressClose set, so every statement reuses
     * this one physical connection and the template's own close calls leave it open; only close()
     * below ends it.
     */
    private final NamedParameterJdbcTemplate template;
    private final ReentrantLock lock = new ReentrantLock();

    private TempTableConnection(SessionFactory<?, ?> sessionFactory, String tableName, Connection connection) {
        this.sessionFactory = sessionFactory;
        this.tableName = tableName;
        this.connection = connection;
        this.template = new NamedParameterJdbcTemplate(new SingleConnectionDataSource(connection, true));
    }

    /**
     * Returns null for stream repositories, so callers must handle a missing instance. Otherwise
     * it borrows a connection from the repository's data source and caches the wrapper. Any
     * failure, including a failed getConnection, is rethrown wrapped by CommonException.build.
     */
    public static TempTableConnection open(SessionFactory<?, ?> sessionFactory, IncrementalBackupDao<?> dao) {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (repositoryProvider.isStream(sessionFactory)) {
            return null;
        }
        String tableName = getTempTableName(dao);
        try {
            String repositoryPath = RepositoryUtil.getRepositoryPath(sessionFactory);
            DataSource dataSource = repositoryProvider.getDataSource(repositoryPath);
            TempTableConnection tableConnection = new TempTableConnection(sessionFactory, tableName, dataSource.getConnection());
            // Cached under the key from getKey, e.g. table _orders gives
            // TempTableConnection:_orders, the same key that find() and close() use.
            sessionFactory.putCachedValue(getKey(tableName), tableConnection);
            sessionFactory.info("Temporary table \"{}\" uses a dedicated connection", tableName);
            return tableConnection;
        } catch (Throwable e) {
            throw CommonException.build(e);
        }
    }

    // peeks instead of pulling, so the connection stays cached for later lookups
    public static TempTableConnection find(SessionFactory<?, ?> sessionFactory, IncrementalBackupDao<?> dao) {
        // A null session factory yields null before the dao is touched.
        if (Objects.isNull(sessionFactory)) {
            return null;
        }
        return sessionFactory.peekCachedValue(getKey(getTempTableName(dao)));
    }

    /**
     * Prefixes the empty row's table name with an underscore, e.g. orders becomes _orders; open(),
     * find() and close() all derive their cache key from this.
     */
    public static String getTempTableName(IncrementalBackupDao<?> dao) {
        return "_" + dao.getEmptyRow().getTableName();
    }

    // one lock shared with close(), so a running action and close() exclude each other
    public <R> R execute(Function<NamedParameterJdbcTemplate, R> action) {
        lock.lock();
        try {
            return action.apply(template);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        // Removed from the cache before taking the lock, so find() stops returning this instance
        // even while close() waits for a running action to finish.
        sessionFactory.pullCachedValue(getKey(tableName));
        lock.lock();
        try {
            // The name is double-quoted, so its case and underscore are kept as given; IF EXISTS
            // avoids an error when the table was never created on this connection. Drop failures
            // are swallowed.
            template.getJdbcTemplate().execute("DROP TABLE IF EXISTS \"" + tableName + "\"");
        } catch (Throwable e) {
            CommonException.ignore(e);
        } finally {
            // Runs even when the drop fails, and its own errors are ignored too, so neither step
            // makes close() throw; the lock is released only after the connection is closed.
            try {
                connection.close();
            } catch (Throwable e) {
                CommonException.ignore(e);
            }
            lock.unlock();
        }
    }

    private static String getKey(String tableName) {
        return TempTableConnection.class.getSimpleName() + ":" + tableName;
    }
}
