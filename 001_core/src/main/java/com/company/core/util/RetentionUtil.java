/*
 * Merging an old recovery point into a newer one when the old one is retired: its rows move to the
 * newer point, after which the newer point keeps only the latest row of each item.
 */
package com.company.core.util;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.List;

import lombok.experimental.UtilityClass;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

@UtilityClass
public class RetentionUtil {
    private static final int MOVE_LIMIT = 1_000;

    /**
     * Moves the rows of the class from one point to another, MOVE_LIMIT rows per statement.
     */
    public static void moveItems(SessionFactory<?, ?> sessionFactory, PointRow fromPointRow, PointRow toPointRow,
                                 Class<? extends Row> clazz, int idIndex, int pointIdIndex) {
        Row row = ReflectionUtils.createInstance(clazz);
        String table = StringUtils.wrap(row.getTableName(), "\"");
        String id = StringUtils.wrap(row.getColumnName(idIndex), "\"");
        String pointId = StringUtils.wrap(row.getColumnName(pointIdIndex), "\"");
        String sql = String.format("UPDATE %s SET %s = :ToPointId WHERE %s IN (SELECT %s FROM %s WHERE %s = :FromPointId LIMIT :Limit)",
                table, pointId, id, id, table, pointId);
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("FromPointId", fromPointRow.getId());
        params.addValue("ToPointId", toPointRow.getId());
        params.addValue("Limit", MOVE_LIMIT);
        int moved;
        do {
            moved = sessionFactory.getDaoFactory().getSystemDao().update(sql, params);
        } while (moved > 0);
    }

    /**
     * Deletes the rows of the point that a newer row of the same item supersedes; when the point
     * has no parent any more, its rows that only mark items as deleted go too.
     */
    public static <T extends Row> void cleanupDuplicatedRows(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                             IncrementalBackupDao<T> dao, Class<T> clazz,
                                                             int idIndex, int pointIdIndex, int statusIndex) {
        DaoCriteria byId = DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(clazz, idIndex)).build();
        List<T> duplicates;
        while (!(duplicates = dao.getDuplicates(pointRow)).isEmpty()) {
            dao.delete(duplicates, byId);
        }
        if (StringUtils.isEmpty(pointRow.getParentId())) {
            T filter = ReflectionUtils.createInstance(clazz);
            filter.setColumnValue(pointIdIndex, pointRow.getId());
            filter.setColumnValue(statusIndex, Status.DELETE);
            dao.delete(filter, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(clazz, pointIdIndex, statusIndex)).build());
        }
    }
}
