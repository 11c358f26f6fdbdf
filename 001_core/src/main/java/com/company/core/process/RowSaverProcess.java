/*
 * Inserts rows in the background so the reading threads do not wait for the database; one
 * writer thread keeps the rows in the order they were handed in (and suits the single-writer
 * embedded database). Each
 * session counts its rows still pending in its cache under this class; await blocks until that
 * count is back to zero. A failed insert is registered as the session's error.
 */
package com.company.core.process;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.AbstractDao;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.row.Row;
import com.company.product.util.ThreadUtils;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.core.SqlCommandType;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RowSaverProcess {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "row-saver");
        thread.setDaemon(true);
        return thread;
    });

    private static AtomicLong pending(SessionFactory<?, ?> sessionFactory) {
        return (AtomicLong) sessionFactory.getCache().computeIfAbsent(RowSaverProcess.class, k -> new AtomicLong(0));
    }

    public <R extends Row> void handle(Pair<? extends SessionFactory<?, ?>, R> pair) {
        SessionFactory<?, ?> sessionFactory = pair.getLeft();
        R row = pair.getRight();
        AtomicLong pending = pending(sessionFactory);
        pending.incrementAndGet();
        executor.execute(() -> {
            SessionUtil.setSession(sessionFactory);
            try {
                RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
                repositoryProvider.define(sessionFactory);
                AbstractDao.execute(Collections.singletonList(row), SqlCommandType.INSERT, null,
                        new NamedParameterJdbcTemplate((DataSource) repositoryProvider));
            } catch (Throwable th) {
                sessionFactory.registerError(th);
            } finally {
                pending.decrementAndGet();
                SessionUtil.clearSession();
            }
        });
    }

    /**
     * Returns once every row handed in for the session is written; throws when the session is
     * cancelled or has failed meanwhile.
     */
    public void await(SessionFactory<?, ?> sessionFactory) {
        AtomicLong pending = pending(sessionFactory);
        while (pending.get() > 0) {
            sessionFactory.isAborted();
            ThreadUtils.sleep(100L);
        }
        sessionFactory.isAborted();
    }
}
