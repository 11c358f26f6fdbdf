/*
 * Runs work in one transaction of the session's repository, so every DAO call of the work on this
 * thread shares one connection (SaaS temporary tables live as long as their connection) and
 * batches commit at once. Nested calls join the outer transaction. On stream repositories
 * (SQLite) a whole handler is not wrapped, because a long write transaction would lock out the
 * rows saved from other threads meanwhile.
 */
package com.company.core.jdbc;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;

import java.util.Objects;
import java.util.function.Supplier;

import javax.sql.DataSource;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@UtilityClass
public class TransactionalProvider {

    public static int[] wrap(Supplier<int[]> work, SessionFactory<?, ?> sessionFactory) {
        return inTransaction(work, sessionFactory);
    }

    public static void wrap(Runnable work, SessionFactory<?, ?> sessionFactory) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            work.run();
            return;
        }
        inTransaction(() -> {
            work.run();
            return null;
        }, sessionFactory);
    }

    private static <T> T inTransaction(Supplier<T> work, SessionFactory<?, ?> sessionFactory) {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        // Selects the session's repository for this thread before the transaction takes its
        // connection; without a session the repository last defined on this thread is used.
        if (Objects.nonNull(sessionFactory)) {
            repositoryProvider.define(sessionFactory);
        }
        TransactionTemplate template =
                new TransactionTemplate(new DataSourceTransactionManager((DataSource) repositoryProvider));
        return template.execute(status -> work.get());
    }
}
