package com.company.product.util;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import lombok.experimental.UtilityClass;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

import java.lang.reflect.Method;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * SQL text, parameters and mappers for rows. Identifiers are double-quoted and each named parameter
 * is the column's name. A filter column holding a scalar gives "=", a collection "IN", a
 * Condition "<>" or "NOT IN", Row.NULL_VALUE "IS NULL"; a null value is no filter in a SELECT.
 * A vid names a row across tables: "<table>:<id>".
 */
@UtilityClass
public final class RowUtils {

    public static final String VID_SEPARATOR = ":";

    private static final String CHECKSUM_SEPARATOR = "\u0001";
    private static final Map<Class<? extends Row>, Row> PROTOTYPES = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------ columns

    /**
     * One flag per column of the row class, set for the given indexes.
     */
    public static boolean[] buildColumns(Class<? extends Row> clazz, int... indexes) {
        return buildColumns(prototype(clazz), indexes);
    }

    public static boolean[] buildColumns(Row row, int... indexes) {
        boolean[] columns = new boolean[row.getColumnCount()];
        for (int index : indexes) {
            columns[index] = true;
        }
        return columns;
    }

    /**
     * Like buildColumns, but only for the given indexes whose value is set.
     */
    public static boolean[] buildColumnsHavingValue(Row row, int... indexes) {
        boolean[] columns = new boolean[row.getColumnCount()];
        for (int index : indexes) {
            columns[index] = row.hasValue(index) || row.getColumnValue(index) == Row.NULL_VALUE;
        }
        return columns;
    }

    // ------------------------------------------------------------------ statements

    /**
     * SELECT for the criteria. Selected: the out columns, or else the max/count aggregates, or else
     * every column. Filter: the filter columns, or else every column holding a value. Order: the
     * order columns, or else the primary key (or nothing with max/count aggregates); an empty set
     * gives no ORDER BY.
     */
    public static String createSelect(Row row, DaoCriteria criteria) {
        DaoCriteria c = Objects.isNull(criteria) ? DaoCriteria.newBuilder() : criteria;
        List<String> select = new ArrayList<>();
        if (Objects.nonNull(c.getOutColumns())) {
            select.addAll(quoted(row, c.getOutColumns()));
        }
        if (Objects.nonNull(c.getMaxColumns())) {
            for (int i : c.getMaxColumns()) {
                select.add("MAX(" + quote(row.getColumnName(i)) + ") AS " + quote(row.getColumnName(i)));
            }
        }
        if (Objects.nonNull(c.getCountColumns())) {
            for (int i : c.getCountColumns()) {
                select.add("COUNT(" + quote(row.getColumnName(i)) + ")");
            }
        }
        if (select.isEmpty()) {
            select.addAll(quoted(row, allColumns(row)));
        }

        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", select))
                .append(" FROM ").append(quote(row.getTableName()));
        appendWhere(sql, row, filterOrValued(row, c.getFilterColumns()), true);
        if (Objects.nonNull(c.getGroupColumns()) && c.getGroupColumns().length > 0) {
            sql.append(" GROUP BY ").append(String.join(", ", quoted(row, c.getGroupColumns())));
        }
        boolean aggregate = (Objects.nonNull(c.getMaxColumns()) && c.getMaxColumns().length > 0)
                || (Objects.nonNull(c.getCountColumns()) && c.getCountColumns().length > 0);
        int[] order = Objects.nonNull(c.getOrderColumns()) ? c.getOrderColumns()
                : aggregate ? new int[0] : row.getPrimaryIndexes();
        if (order.length > 0) {
            String direction = Objects.isNull(c.getOrder()) ? "" : " " + c.getOrder().name();
            sql.append(" ORDER BY ").append(Arrays.stream(order)
                    .mapToObj(i -> quote(row.getColumnName(i)) + direction)
                    .collect(Collectors.joining(", ")));
        }
        if (Objects.nonNull(c.getLimit())) {
            sql.append(" LIMIT ").append(c.getLimit().longValue());
        }
        if (Objects.nonNull(c.getOffset())) {
            sql.append(" OFFSET ").append(c.getOffset().longValue());
        }
        return sql.append(';').toString();
    }

    /**
     * SELECT of the out columns from another table holding the row's columns.
     */
    public static String createSelect(Row row, String tableName, boolean[] outColumns, boolean[] filterColumns) {
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(String.join(", ", quoted(row, indexes(outColumns))))
                .append(" FROM ").append(quote(tableName));
        appendWhere(sql, row, indexes(filterColumns), false);
        return sql.append(';').toString();
    }

    public static String createInsert(Row row) {
        int[] all = allColumns(row);
        return "INSERT INTO " + quote(row.getTableName())
                + " (" + String.join(", ", quoted(row, all)) + ") VALUES ("
                + Arrays.stream(all).mapToObj(i -> ":" + row.getColumnName(i)).collect(Collectors.joining(", "))
                + ");";
    }

    /**
     * UPDATE of the modify columns (default: all but the primary key) of the rows matching the
     * filter columns (default: the primary key).
     */
    public static String createUpdate(Row row, int[] modifyColumns, int[] filterColumns) {
        int[] primary = row.getPrimaryIndexes();
        int[] modify = Objects.nonNull(modifyColumns) ? modifyColumns
                : IntStream.range(0, row.getColumnCount()).filter(i -> Arrays.stream(primary).noneMatch(p -> p == i)).toArray();
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(row.getTableName())).append(" SET ")
                .append(Arrays.stream(modify)
                        .mapToObj(i -> quote(row.getColumnName(i)) + " = :" + row.getColumnName(i))
                        .collect(Collectors.joining(", ")));
        appendWhere(sql, row, Objects.nonNull(filterColumns) ? filterColumns : primary, false);
        return sql.append(';').toString();
    }

    /**
     * DELETE of the rows matching the filter columns (default: every column holding a value).
     */
    public static String createDelete(Row row, int[] filterColumns) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(row.getTableName()));
        appendWhere(sql, row, filterOrValued(row, filterColumns), false);
        return sql.append(';').toString();
    }

    private static void appendWhere(StringBuilder sql, Row row, int[] filter, boolean skipNull) {
        List<String> conditions = new ArrayList<>();
        for (int i : filter) {
            String column = quote(row.getColumnName(i));
            String param = ":" + row.getColumnName(i);
            Object value = row.getColumnValue(i);
            if (Objects.isNull(value)) {
                if (!skipNull) {
                    conditions.add(column + " = " + param);
                }
            } else if (value == Row.NULL_VALUE) {
                conditions.add(column + " IS NULL");
            } else if (value instanceof Condition condition) {
                Object inner = condition.getValue();
                if (Objects.isNull(inner) || inner == Row.NULL_VALUE) {
                    conditions.add(column + " IS NOT NULL");
                } else if (inner instanceof Collection<?> values) {
                    conditions.add(values.isEmpty() ? "TRUE" : column + " NOT IN (" + param + ")");
                } else {
                    conditions.add(column + " <> " + param);
                }
            } else if (value instanceof Collection<?>) {
                // the text stays "IN (:name)" for an empty list too: DAOs replace ":name" with a subquery
                conditions.add(column + " IN (" + param + ")");
            } else {
                conditions.add(column + " = " + param);
            }
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
    }

    // ------------------------------------------------------------------ parameters and mapping

    public static MapSqlParameterSource mapSqlParameters(Row row) {
        return mapSqlParameters(row, false);
    }

    /**
     * The row's values by column name, enums by their id and Conditions by their value, typed by
     * the row's JDBC types; includeNulls binds unset columns too (as for INSERT and UPDATE).
     */
    public static MapSqlParameterSource mapSqlParameters(Row row, boolean includeNulls) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        JDBCType[] types = row.getColumnTypes();
        for (int i = 0; i < row.getColumnCount(); i++) {
            Object value = row.getColumnValue(i);
            if (value instanceof Condition condition) {
                value = condition.getValue();
            }
            if (value == Row.NULL_VALUE) {
                value = null;
            }
            if (Objects.isNull(value) && !includeNulls) {
                continue;
            }
            Object bound = toParameter(value);
            if (Objects.nonNull(types) && i < types.length && Objects.nonNull(types[i])) {
                params.addValue(row.getColumnName(i), bound, types[i].getVendorTypeNumber());
            } else {
                params.addValue(row.getColumnName(i), bound);
            }
        }
        return params;
    }

    private static Object toParameter(Object value) {
        if (value instanceof Enum<?> constant) {
            Object id = enumId(constant);
            return id instanceof Character c ? String.valueOf(c) : id;
        }
        if (value instanceof Collection<?> values) {
            // an empty list binds as one NULL, so "IN (:name)" selects nothing
            return values.isEmpty() ? Collections.singletonList(null)
                    : values.stream().map(RowUtils::toParameter).collect(Collectors.toList());
        }
        return value;
    }

    /**
     * The enum's getId() when it has one, else its name.
     */
    private static Object enumId(Enum<?> constant) {
        try {
            Method getId = constant.getDeclaringClass().getMethod("getId");
            return getId.invoke(constant);
        } catch (NoSuchMethodException ex) {
            return constant.name();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Maps each result row to a new instance of the row's class; result columns are matched to the
     * row's columns by name, and columns the row does not know are skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Row> RowMapper<T> createMapper(T row) {
        return (rs, rowNum) -> {
            T result = (T) row.newInstance();
            ResultSetMetaData meta = rs.getMetaData();
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                int index = columnIndex(result, meta.getColumnLabel(c));
                if (index >= 0) {
                    result.setColumnValue(index, readValue(rs, c, result.getClasses()[index]));
                }
            }
            return result;
        };
    }

    private static int columnIndex(Row row, String label) {
        String[] names = row.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(label)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(ResultSet rs, int column, Class<?> type) throws SQLException {
        Object value;
        if (type == String.class) {
            value = rs.getString(column);
        } else if (type == Long.class || type == long.class) {
            value = rs.getLong(column);
        } else if (type == Integer.class || type == int.class) {
            value = rs.getInt(column);
        } else if (type == Boolean.class || type == boolean.class) {
            value = rs.getBoolean(column);
        } else if (type == Double.class || type == double.class) {
            value = rs.getDouble(column);
        } else if (type == Float.class || type == float.class) {
            value = rs.getFloat(column);
        } else if (type == Timestamp.class) {
            value = rs.getTimestamp(column);
        } else if (type == byte[].class) {
            value = rs.getBytes(column);
        } else if (type.isEnum()) {
            String id = rs.getString(column);
            if (Objects.isNull(id)) {
                return null;
            }
            for (Object constant : type.getEnumConstants()) {
                if (Objects.equals(String.valueOf(enumId((Enum) constant)).trim(), id.trim())) {
                    return constant;
                }
            }
            throw CommonException.build("Unknown %s id \"%s\"", type.getSimpleName(), id);
        } else {
            value = rs.getObject(column);
        }
        return rs.wasNull() ? null : value;
    }

    // ------------------------------------------------------------------ comparing rows

    /**
     * MD5 (hex) of the values at the indexes.
     */
    public static String checksum(Row row, int[] indexes) {
        return checksum(convertRowToObjectList(row, indexes));
    }

    public static String checksum(Collection<?> values) {
        return DigestUtils.md5Hex(values.stream().map(RowUtils::asText).collect(Collectors.joining(CHECKSUM_SEPARATOR)));
    }

    /**
     * The values at the indexes, in a list the caller may extend.
     */
    public static List<Object> convertRowToObjectList(Row row, int[] indexes) {
        List<Object> values = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            values.add(row.getColumnValue(index));
        }
        return values;
    }

    public static boolean contains(List<? extends Row> rows, Row row, int... indexes) {
        return Objects.nonNull(search(rows, row, indexes));
    }

    /**
     * The first row equal to the given one at all indexes, or null.
     */
    public static <T extends Row> T search(List<? extends T> rows, Row row, int... indexes) {
        for (T candidate : rows) {
            if (equalAt(candidate, row, indexes)) {
                return candidate;
            }
        }
        return null;
    }

    public static void logDifference(Logger logger, Row existsRow, Row receivedRow, int[] indexes) {
        for (int index : indexes) {
            Object was = existsRow.getColumnValue(index);
            Object is = receivedRow.getColumnValue(index);
            if (!Objects.equals(asText(was), asText(is))) {
                logger.info("Column \"{}\": \"{}\" => \"{}\"", existsRow.getColumnName(index), was, is);
            }
        }
    }

    private static boolean equalAt(Row a, Row b, int[] indexes) {
        for (int index : indexes) {
            if (!Objects.equals(asText(a.getColumnValue(index)), asText(b.getColumnValue(index)))) {
                return false;
            }
        }
        return true;
    }

    private static String asText(Object value) {
        if (value instanceof Timestamp timestamp) {
            return String.valueOf(timestamp.getTime());
        }
        if (value instanceof Enum<?> constant) {
            return String.valueOf(enumId(constant));
        }
        if (value instanceof byte[] bytes) {
            return DigestUtils.md5Hex(bytes);
        }
        return String.valueOf(value);
    }

    // ------------------------------------------------------------------ vids

    public static String toVid(String tableName, Object id) {
        return tableName + VID_SEPARATOR + id;
    }

    /**
     * The table name of a vid, or null when it has none.
     */
    public static String getVidPrefix(String vid) {
        if (Objects.isNull(vid)) {
            return null;
        }
        int at = vid.indexOf(VID_SEPARATOR);
        return at < 0 ? null : vid.substring(0, at);
    }

    /**
     * The row id of a vid; a value without a prefix is returned as it is.
     */
    public static String getVidId(String vid) {
        if (Objects.isNull(vid)) {
            return null;
        }
        int at = vid.indexOf(VID_SEPARATOR);
        return at < 0 ? vid : vid.substring(at + 1);
    }

    public static void validVid(Class<? extends Row> clazz, String vid) {
        String expected = prototype(clazz).getTableName();
        if (!Objects.equals(expected, getVidPrefix(vid))) {
            throw CommonException.newBuilder()
                    .setCode(com.company.product.exception.ExceptionCode.BAD_PARAM)
                    .setMessage("\"%s\" is not a vid of \"%s\"", vid, expected)
                    .build();
        }
    }

    /**
     * A "/"-separated path of vids with each segment reduced to its id.
     */
    public static String removeVidPrefixesFromPath(String path) {
        if (Objects.isNull(path)) {
            return null;
        }
        return Arrays.stream(path.split("/", -1)).map(RowUtils::getVidId).collect(Collectors.joining("/"));
    }

    // ------------------------------------------------------------------ helpers

    private static Row prototype(Class<? extends Row> clazz) {
        return PROTOTYPES.computeIfAbsent(clazz, type -> ReflectionUtils.createInstance(type));
    }

    private static int[] filterOrValued(Row row, int[] filter) {
        if (Objects.nonNull(filter)) {
            return filter;
        }
        return IntStream.range(0, row.getColumnCount()).filter(i -> Objects.nonNull(row.getColumnValue(i))).toArray();
    }

    private static int[] allColumns(Row row) {
        return IntStream.range(0, row.getColumnCount()).toArray();
    }

    private static int[] indexes(boolean[] columns) {
        return IntStream.range(0, columns.length).filter(i -> columns[i]).toArray();
    }

    private static List<String> quoted(Row row, int[] indexes) {
        return Arrays.stream(indexes).mapToObj(i -> quote(row.getColumnName(i))).collect(Collectors.toList());
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }
}
