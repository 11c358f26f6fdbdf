/*
 * Runs RowUtils' insert, select, update and delete builders against a real PostgreSQL server, with
 * each test in a throwaway schema. The schema is created over a plain connection. A second data
 * source then names it as currentSchema, so the unqualified "TestUsers" table is created and
 * queried there, and dropSchema removes it with everything inside. TestRow gives RowUtils the
 * table layout through parallel arrays indexed by the *_INDEX constants, and filter rows carry
 * only the columns to match on; the assertions fix what each kind of filter value selects.
 */
package com.company.product.util;

import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import java.sql.JDBCType;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs RowUtils' generated statements on the local PostgreSQL through a row shaped like
 * 004_outlook's UserRow.
 */
class RowUtilsPostgreSqlTest {

    /**
     * A new name for each test instance, so runs on one server do not meet; it goes into the SQL
     * unquoted.
     */
    private final String schema = "rowutils_" + StringUtils.glueUuid();
    private NamedParameterJdbcTemplate template;

    @BeforeEach
    void createTable() {
        String url = String.format("jdbc:postgresql://%s:%s/postgres",
                env("PGHOST", "127.0.0.1"), env("PGPORT", "5432"));
        DriverManagerDataSource admin = new DriverManagerDataSource(url, env("PGUSER", "postgres"), env("PGPASSWORD", "postgres"));
        // The schema must exist before the next data source points its connections at it.
        new NamedParameterJdbcTemplate(admin).getJdbcTemplate().execute("CREATE SCHEMA " + schema);
        // currentSchema sets the PostgreSQL search path, so unqualified statements from RowUtils
        // resolve inside the test schema.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url + "?currentSchema=" + schema,
                env("PGUSER", "postgres"), env("PGPASSWORD", "postgres"));
        template = new NamedParameterJdbcTemplate(dataSource);
        // Quoted names keep the mixed case that COLUMN_NAMES uses, Status is one character wide to
        // fit the one-character Status codes, and Size is the only nullable column, matching
        // NULLABLE_INDEXES.
        template.getJdbcTemplate().execute("CREATE TABLE \"TestUsers\" (\"UserId\" VARCHAR PRIMARY KEY,"
                + " \"DisplayName\" VARCHAR NOT NULL, \"PointId\" VARCHAR NOT NULL, \"Status\" CHAR(1) NOT NULL, \"Size\" BIGINT)");
    }

    @AfterEach
    void dropSchema() {
        // CASCADE drops the table together with the schema.
        template.getJdbcTemplate().execute("DROP SCHEMA " + schema + " CASCADE");
    }

    @Test
    void statementsWorkOnPostgreSql() {
        List<TestRow> rows = List.of(
                TestRow.of("A", "Alice", "P1", Status.ACTIVE, 10L),
                TestRow.of("B", "Bob", "P1", Status.DELETE, null),
                TestRow.of("C", "Carol", "P2", Status.ACTIVE, 30L));
        // The statement is built from the first row and reused for all three, which fill every
        // column; Bob's size goes in as NULL.
        template.batchUpdate(RowUtils.createInsert(rows.getFirst()),
                rows.stream().map(r -> RowUtils.mapSqlParameters(r, true)).toArray(MapSqlParameterSource[]::new));

        TestRow filter = new TestRow();
        filter.setColumnValue(TestRow.POINT_ID_INDEX, "P1");
        // A plain value matches by equality: A and B share point P1.
        assertEquals(List.of("A", "B"), ids(select(filter, null)));

        filter = new TestRow();
        // A list value matches any of its elements.
        filter.setColumnValue(TestRow.ID_INDEX, List.of("A", "C"));
        assertEquals(List.of("A", "C"), ids(select(filter, null)));

        filter = new TestRow();
        // Wrapped in a Condition, the value excludes instead: only Bob is DELETE, so A and C
        // remain.
        filter.setColumnValue(TestRow.STATUS_INDEX, Condition.create(Status.DELETE));
        assertEquals(List.of("A", "C"), ids(select(filter, null)));

        filter = new TestRow();
        // A Condition around a list excludes every listed id, which leaves C.
        filter.setColumnValue(TestRow.ID_INDEX, Condition.create(List.of("A", "B")));
        assertEquals(List.of("C"), ids(select(filter, null)));

        filter = new TestRow();
        // NULL_VALUE asks for a missing value, and only Bob's size is NULL.
        filter.setColumnValue(TestRow.SIZE_INDEX, Row.NULL_VALUE);
        assertEquals(List.of("B"), ids(select(filter, null)));

        // the display name column is asked for, but holds no value, so only the point id filters
        filter = new TestRow();
        filter.setColumnValue(TestRow.POINT_ID_INDEX, "P1");
        // With ids ordered descending and the result cut to one row, the P1 pair A, B yields B.
        List<TestRow> found = select(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(TestRow.class, TestRow.DISPLAY_NAME_INDEX, TestRow.POINT_ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(TestRow.class, TestRow.ID_INDEX))
                .setOrder(Ordering.DESC)
                .setLimit(1));
        assertEquals(List.of("B"), ids(found));
        // The mapper must turn the stored code back into the enum and the NULL size back into
        // null.
        assertEquals(Status.DELETE, found.getFirst().getStatus());
        assertEquals(null, found.getFirst().getSize());

        TestRow changed = TestRow.of("C", "Caroline", "P2", Status.MODIFY, 31L);
        // Only DisplayName and Status are set, keyed on UserId, so the 31 in changed is never
        // written and Size stays 30.
        template.batchUpdate(RowUtils.createUpdate(changed, new int[]{TestRow.DISPLAY_NAME_INDEX, TestRow.STATUS_INDEX},
                        new int[]{TestRow.ID_INDEX}),
                new MapSqlParameterSource[]{RowUtils.mapSqlParameters(changed, true)});
        TestRow c = select(filterById("C"), null).getFirst();
        assertEquals("Caroline", c.getDisplayName());
        assertEquals(Status.MODIFY, c.getStatus());
        assertEquals(30L, c.getSize());

        // The filter row holding only id A drives both the WHERE clause and its parameters.
        template.batchUpdate(RowUtils.createDelete(filterById("A"), null),
                new MapSqlParameterSource[]{RowUtils.mapSqlParameters(filterById("A"), true)});
        // An empty filter row puts no condition on the query, so every remaining row comes back.
        assertEquals(List.of("B", "C"), ids(select(new TestRow(), null)));
    }

    /**
     * The same filter row supplies the SQL, its named parameters and the mapper that builds the
     * result rows.
     */
    private List<TestRow> select(TestRow filter, DaoCriteria criteria) {
        return template.query(RowUtils.createSelect(filter, criteria), RowUtils.mapSqlParameters(filter), RowUtils.createMapper(filter));
    }

    private static TestRow filterById(String id) {
        TestRow row = new TestRow();
        row.setColumnValue(TestRow.ID_INDEX, id);
        return row;
    }

    private static List<String> ids(List<TestRow> rows) {
        return rows.stream().map(TestRow::getId).collect(Collectors.toList());
    }

    private static String env(String name, String defaultValue) {
        return Objects.requireNonNullElse(System.getenv(name), defaultValue);
    }

    /**
     * Each constant carries the one-character code that fits the CHAR(1) Status column.
     */
    enum Status {
        ACTIVE('A'), MODIFY('M'), DELETE('D');

        private final char id;

        Status(char id) {
            this.id = id;
        }

        public char getId() {
            return id;
        }
    }

    /**
     * Describes the TestUsers table to RowUtils; every per-column array below is indexed by the
     * *_INDEX constants and must keep that order.
     */
    public static class TestRow extends AbstractRow {

        public static final int ID_INDEX = 0;
        public static final int DISPLAY_NAME_INDEX = 1;
        public static final int POINT_ID_INDEX = 2;
        public static final int STATUS_INDEX = 3;
        public static final int SIZE_INDEX = 4;

        public static final String[] COLUMN_NAMES = {"UserId", "DisplayName", "PointId", "Status", "Size"};
        public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, Status.class, Long.class};
        public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.BIGINT};
        public static final int[] PRIMARY_INDEXES = {ID_INDEX};
        public static final int[] NULLABLE_INDEXES = {SIZE_INDEX};
        public static final int[] NOT_NULL_INDEXES = {ID_INDEX, DISPLAY_NAME_INDEX, POINT_ID_INDEX, STATUS_INDEX};
        /**
         * The entries for the display name and size columns are null, so those columns have no
         * common index.
         */
        public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, IndexDefinition.POINT_ID, IndexDefinition.STATUS, null};

        public TestRow() {
            // One slot per column; a slot left null holds no value, and that is how a filter row
            // leaves a column out.
            super(new Object[5]);
        }

        static TestRow of(String id, String name, String pointId, Status status, Long size) {
            TestRow row = new TestRow();
            row.setColumnValue(ID_INDEX, id);
            row.setColumnValue(DISPLAY_NAME_INDEX, name);
            row.setColumnValue(POINT_ID_INDEX, pointId);
            row.setColumnValue(STATUS_INDEX, status);
            row.setColumnValue(SIZE_INDEX, size);
            return row;
        }

        public String getId() {
            return getGenericColumnValue(ID_INDEX);
        }

        public String getDisplayName() {
            return getGenericColumnValue(DISPLAY_NAME_INDEX);
        }

        public Status getStatus() {
            return getGenericColumnValue(STATUS_INDEX);
        }

        public Long getSize() {
            return getGenericColumnValue(SIZE_INDEX);
        }

        public Class<?>[] getClasses() {
            return COLUMN_CLASSES;
        }

        public JDBCType[] getColumnTypes() {
            return COLUMN_TYPES;
        }

        public String[] getColumnNames() {
            return COLUMN_NAMES;
        }

        public String getTableName() {
            return "TestUsers";
        }

        @Override
        public int[] getPrimaryIndexes() {
            return PRIMARY_INDEXES;
        }

        public int[] getNullableIndexes() {
            return NULLABLE_INDEXES;
        }

        public int[] getNotNullIndexes() {
            return NOT_NULL_INDEXES;
        }

        public IndexDefinition[] getCommonIndexes() {
            return COMMON_INDEXES;
        }

        @Override
        public TestRow newInstance() {
            return new TestRow();
        }

        public String getIdSuffix() {
            return "TU";
        }
    }
}
