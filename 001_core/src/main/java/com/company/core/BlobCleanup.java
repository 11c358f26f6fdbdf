/*
 * Knows which rows own the blob files of a SaaS repository: each module registers, per blob file
 * name ("<prefix>content.blob"), the row classes and the column that holds the blob name (the name
 * of the folder the file lies in). metadataExists tells whether a row still refers to a file, so a
 * backup does not overwrite a blob that stored rows use. lock and unlock keep two backups of one
 * object (key: repository path + object id) from writing its blobs at the same time.
 */
package com.company.core;

import com.company.product.row.Row;
import com.company.product.util.ReflectionUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class BlobCleanup {
    private static final Map<String, List<Pair<Class<? extends Row>, Integer>>> HANDLERS = new ConcurrentHashMap<>();

    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public static void registerHandler(String fileName, Class<? extends Row> clazz, int columnIndex) {
        registerHandler(fileName, Collections.singletonList(Pair.of(clazz, columnIndex)));
    }

    public static void registerHandler(String fileName, List<Pair<Class<? extends Row>, Integer>> owners) {
        HANDLERS.put(fileName, owners);
    }

    public void lock(String key) {
        locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
    }

    public void unlock(String key) {
        ReentrantLock lock = locks.get(key);
        if (Objects.nonNull(lock) && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Whether a row of a registered owner holds the name of the file's folder; files of no
     * registered kind have no metadata.
     */
    public boolean metadataExists(String objectId, String repositoryPath, File file) {
        List<Pair<Class<? extends Row>, Integer>> owners = HANDLERS.get(file.getName());
        if (Objects.isNull(owners)) {
            return false;
        }
        String blobName = file.getParentFile().getName();
        NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(
                ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(repositoryPath));
        for (Pair<Class<? extends Row>, Integer> owner : owners) {
            Row row = ReflectionUtils.createInstance(owner.getLeft());
            String column = row.getColumnName(owner.getRight());
            MapSqlParameterSource params = new MapSqlParameterSource(column, blobName);
            String sql = String.format("SELECT COUNT(*) FROM \"%s\" WHERE \"%s\" = :%s", row.getTableName(), column, column);
            Long count = template.queryForObject(sql, params, Long.class);
            if (Objects.nonNull(count) && count > 0) {
                return true;
            }
        }
        return false;
    }
}
