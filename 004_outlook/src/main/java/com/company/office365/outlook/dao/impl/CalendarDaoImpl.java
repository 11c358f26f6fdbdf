/*
 * Script-backed calendar DAO. Recursive listing and counting follow one pattern. The caller's row
 * supplies the bound parameters, a main select is generated from it, and the private getRecursive
 * splices a grouped subquery in place of :CalendarId before the system DAO runs the query. Alive
 * counts run a fixed script over point ids. The three searches lowercase their term, wrap it in %,
 * and pick a folder-scoped script or its -full variant depending on whether the row has a folder
 * id.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.model.AliveItemCounts;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class CalendarDaoImpl extends AbstractDao<CalendarRow> implements CalendarDao {

    /**
     * Every script name loaded below, such as search.sql or attendee/search.sql, is looked up
     * through getScriptPath(), which is based on this template.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/%s";

    private static final String SCRIPT_NAME_SELECT_ALIVE_COUNTS = "select-alive-counts.sql";
    private static final String PARAM_NAME_POINT_IDS = "PointIds";
    private static final String ITEM_COUNT_COLUMN_NAME = "ItemCount";
    private static final String ATTACHMENT_COUNT_COLUMN_NAME = "AttachmentCount";

    public CalendarDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(CalendarRow calendarRow) {
        // The parameter source is built from the row as the caller passed it. Only afterwards is
        // the id column set to an empty list for building the select. The caller's row keeps that empty
        // list after the call.
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(calendarRow);
        calendarRow.setColumnValue(CalendarRow.ID_INDEX, Collections.emptyList());
        // The main select has the same shape as the one in getRecursive, but it sets count columns
        // and does not take a caller builder or the fixed descending order.
        String mainQuery = RowUtils.createSelect(calendarRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(CalendarRow.class))
                .setCountColumns(RowUtils.buildColumns(CalendarRow.class, CalendarRow.ID_INDEX))
                .setFilterColumns(RowUtils.buildColumns(calendarRow, CalendarRow.ID_INDEX, CalendarRow.STATUS_INDEX)));
        // The spliced query runs as a single-value query, and its Long result is returned as
        // long.
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                getRecursive(calendarRow, mainQuery), parameters, long.class);
    }

    @Override
    public AliveItemCounts getAliveCounts(List<String> pointIds) {
        // A null or empty list of point ids short-circuits to zero counts without touching the
        // database.
        if (Objects.isNull(pointIds) || pointIds.isEmpty()) {
            return new AliveItemCounts(0, 0);
        }

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue(PARAM_NAME_POINT_IDS, pointIds);

        List<AliveItemCounts> aliveItemCounts = getSessionFactory().getDaoFactory().getSystemDao().query(
                SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_ALIVE_COUNTS),
                parameters,
                (rs, rowNum) -> new AliveItemCounts(rs.getLong(ITEM_COUNT_COLUMN_NAME), rs.getLong(ATTACHMENT_COUNT_COLUMN_NAME)));

        // Only the first result row is used. No rows yields (0, 0), the same as the empty-input
        // case.
        return aliveItemCounts.isEmpty() ? new AliveItemCounts(0, 0) : aliveItemCounts.get(0);
    }

    @Override
    public List<CalendarRow> getRecursive(CalendarRow calendarRow, DaoCriteria.Builder builder) {
        // As in getRecursiveCount, the parameters are taken before the id column is cleared, and the
        // caller's row is left with the empty list.
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(calendarRow);
        calendarRow.setColumnValue(CalendarRow.ID_INDEX, Collections.emptyList());
        // The builder passed in gets the filter columns and an order on start then id,
        // descending, set on it here. Any earlier setting of these by the caller is set again.
        String mainQuery = RowUtils.createSelect(calendarRow, builder
                .setFilterColumns(RowUtils.buildColumns(calendarRow, CalendarRow.ID_INDEX, CalendarRow.STATUS_INDEX))
                .setOrderColumns(CalendarRow.START_INDEX, CalendarRow.ID_INDEX)
                .setOrder(Ordering.DESC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                getRecursive(calendarRow, mainQuery), parameters, RowUtils.createMapper(getEmptyRow()));
    }

    // Substitutes the id parameter of the main query with a grouped subquery.
    private String getRecursive(CalendarRow calendarRow, String mainQuery) {
        // The subquery filters on the columns chosen by buildColumnsHavingValue for point id and
        // folder id, groups by external id, and takes the maximum id.
        boolean[] outColumns = RowUtils.buildColumnsHavingValue(calendarRow, CalendarRow.POINT_ID_INDEX, CalendarRow.FOLDER_ID_INDEX);
        String secondQuery = RowUtils.createSelect(calendarRow, DaoCriteria.newBuilder()
                .setFilterColumns(outColumns)
                .setGroupColumns(RowUtils.buildColumns(calendarRow, CalendarRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(calendarRow, CalendarRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(calendarRow)));
        // Drops the last character of the generated subquery before it is embedded. An empty
        // generated string would make substring throw.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // String.replace substitutes every literal :CalendarId, so that id is no longer a bound
        // parameter; the inline subquery takes its place.
        return mainQuery.replace(":CalendarId", secondQuery);
    }

    @Override
    public List<CalendarRow> searchCalendars(AttendeeRow attendeeRow, CalendarRow calendarRow,
                                             int limit) {
        // The address must be non-null. Lowercasing and wrapping turn a term such as ABC into the
        // pattern %abc%.
        String searchingAddress = attendeeRow.getAddress().toLowerCase();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("PointId", calendarRow.getPointId());
        parameters.addValue("FolderId", calendarRow.getFolderId());
        parameters.addValue("Address", StringUtils.wrap(searchingAddress, "%"));
        // Limit is bound as given; the overloads without a limit pass Integer.MAX_VALUE.
        parameters.addValue("Limit", limit);

        String searchScript = SqlUtils.loadScript(getScriptPath(), "attendee/search.sql");
        if (StringUtils.isEmpty(calendarRow.getFolderId())) {
            searchScript = SqlUtils.loadScript(getScriptPath(), "attendee/search-full.sql");
        }

        // Searches run directly on the named-parameter JDBC template rather than on the system DAO
        // that the recursive queries use.
        return getNamedParameterJdbcTemplate().query(searchScript, parameters, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<CalendarRow> searchCalendars(CalendarBodyRow calendarBodyRow, CalendarRow calendarRow,
                                             int limit) {
        // Same flow as the attendee search, keyed on the lowercased body and the body/ scripts.
        // The body must be non-null.
        String searchingBody = calendarBodyRow.getBody().toLowerCase();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("PointId", calendarRow.getPointId());
        parameters.addValue("FolderId", calendarRow.getFolderId());
        parameters.addValue("Body", StringUtils.wrap(searchingBody, "%"));
        parameters.addValue("Limit", limit);

        String searchScript = SqlUtils.loadScript(getScriptPath(), "body/search.sql");
        if (StringUtils.isEmpty(calendarRow.getFolderId())) {
            searchScript = SqlUtils.loadScript(getScriptPath(), "body/search-full.sql");
        }

        return getNamedParameterJdbcTemplate().query(searchScript, parameters, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<CalendarRow> search(CalendarRow calendarRow, int limit) {
        // Subject search follows the same pattern with the top-level search.sql and
        // search-full.sql. A null subject throws before any script is loaded.
        String searchingSubject = calendarRow.getSubject().toLowerCase();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("PointId", calendarRow.getPointId());
        parameters.addValue("FolderId", calendarRow.getFolderId());
        parameters.addValue("Subject", StringUtils.wrap(searchingSubject, "%"));
        parameters.addValue("Limit", limit);

        String searchScript = SqlUtils.loadScript(getScriptPath(), "search.sql");
        if (StringUtils.isEmpty(calendarRow.getFolderId())) {
            searchScript = SqlUtils.loadScript(getScriptPath(), "search-full.sql");
        }

        return getNamedParameterJdbcTemplate().query(searchScript, parameters, RowUtils.createMapper(getEmptyRow()));
    }

}
