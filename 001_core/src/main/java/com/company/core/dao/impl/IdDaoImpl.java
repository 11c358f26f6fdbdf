/*
 * Generates string primary keys for rows with a single-column primary key, as upper-cased base-36
 * numbers followed by the row's id suffix. A process-wide counter exists for each repository,
 * table and column, and also each backup for Stream repositories. It is seeded once from the
 * largest existing id, then advanced by a random step from IntegerUtils.randomRange(1, 999) on
 * each call. Optionally each new id is checked against the table and regenerated on a collision.
 */
package com.company.core.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.OutsidePropertyProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IdDao;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.IntegerUtils;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class IdDaoImpl implements IdDao {

    private static final int MIN_RANGE = 1;
    private static final int MAX_RANGE = 999;

    /**
     * The smallest ten-digit base-36 number; together with the ten-digit all-Z maximum, it keeps
     * every generated id at exactly ten base-36 digits before the suffix.
     */
    public static final long MIN_IDENTIFIER_VALUE = Long.valueOf("1000000000", 36);
    public static final long MAX_IDENTIFIER_VALUE = Long.valueOf("ZZZZZZZZZZ", 36);
    /**
     * The map is shared by all instances. Each counter is created under a class lock with a double
     * check, so concurrent first calls seed it only once; after that, addAndGet keeps ids unique
     * within this process.
     */
    private static final ConcurrentMap<String, AtomicLong> IDENTIFIERS = new ConcurrentHashMap<>();

    @Override
    public String get(final Row row, final SessionFactory<?, ?> sessionFactory) {
        if (row.getPrimaryIndexes().length > 1) {
            throw CommonException.build("Composite primary key. Cannot resolve primary column name.");
        }

        final String tableName = row.getTableName();
        final String columnName = row.getColumnName(row.getPrimaryIndexes()[0]);

        final int step = IntegerUtils.randomRange(MIN_RANGE, MAX_RANGE);

        String key = String.join(":", RepositoryUtil.getRepositoryPath(sessionFactory), tableName, columnName);
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            key += ":" + ProtobufUtil.getBackupId(sessionFactory);
        }
        AtomicLong identifier = IDENTIFIERS.get(key);
        if (Objects.isNull(identifier)) {
            synchronized (IdDaoImpl.class) {
                identifier = IDENTIFIERS.get(key);
                if (Objects.isNull(identifier)) {
                    final long value;
                    final String id = sessionFactory.getDaoFactory().getSystemDao().getMaxId(tableName, columnName);
                    if (StringUtils.notEmpty(id)) {
                        // The suffix is cut from the stored maximum before parsing. For example,
                        // with suffix S and maximum 100000000AS, the digits 100000000A are parsed
                        // and the next ids start above that value.
                        value = Long.valueOf(id.substring(0, id.length() - row.getIdSuffix().length()), 36);
                    } else {
                        value = MIN_IDENTIFIER_VALUE;
                    }

                    identifier = new AtomicLong(value);
                    IDENTIFIERS.put(key, identifier);
                }
            }
        }

        // For example, a counter at MIN_IDENTIFIER_VALUE with step 5 gives 1000000005 in base 36,
        // which becomes 1000000005S with suffix S.
        final long id = identifier.addAndGet(step);
        if (id < MIN_IDENTIFIER_VALUE) {
            throw CommonException.build("Less than possible minimum key \"%s\" => \"%s\"", key, id);
        } else if (id > MAX_IDENTIFIER_VALUE) {
            throw CommonException.build("End of identifier reached! Recreate backup from new job...");
        }

        String stringId = Long.toString(id, 36) + row.getIdSuffix();
        stringId = stringId.toUpperCase();

        // When enabled, a query looks the new id up; on a match a warning is logged and get is
        // called again, which advances the counter past the taken value.
        if (OutsidePropertyProvider.isCheckGeneratedId(sessionFactory)) {
            String query = String.format("SELECT \"%s\" FROM \"%s\" WHERE \"%s\" = :%s", columnName, tableName, columnName, columnName);
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue(columnName, stringId);
            final List<Object> objects = sessionFactory.getDaoFactory().getSystemDao().queryList(query, params, Object.class);
            if (!objects.isEmpty()) {
                sessionFactory.warn("Id \"{}\" already exists in DB \"{}\"", stringId, key);
                stringId = get(row, sessionFactory);
            }
        }

        return stringId;
    }

    /**
     * Clears every counter so the next call for each key reseeds from the database maximum.
     */
    static void resetIdentifierCache() {
        IDENTIFIERS.clear();
    }
}
