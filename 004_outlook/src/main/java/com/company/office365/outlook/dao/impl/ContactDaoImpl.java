/*
 * Script-backed contact DAO with the same structure as the calendar one. Recursive counting and
 * listing bind parameters from the caller's row, clear the id column, generate a main select, and
 * splice in a grouped subquery in place of :ContactId. The email and display-name searches
 * lowercase the term, wrap it in %, bind point, folder and limit, and choose a folder-scoped
 * script or its -full variant when the folder id is empty.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class ContactDaoImpl extends AbstractDao<ContactRow> implements ContactDao {

    /**
     * Script names such as search-email.sql are looked up through getScriptPath(), which is built
     * from this template.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/contact/%s";

    public ContactDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(ContactRow contactRow) {
        // Parameters are taken from the row before the id column becomes an empty list. The caller's
        // row keeps that empty list after the call.
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(contactRow);
        contactRow.setColumnValue(ContactRow.ID_INDEX, Collections.emptyList());
        // Counting sets count columns and filters on the id and status columns instead of
        // taking a caller builder.
        String mainQuery = RowUtils.createSelect(contactRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(ContactRow.class))
                .setCountColumns(RowUtils.buildColumns(ContactRow.class, ContactRow.ID_INDEX))
                .setFilterColumns(RowUtils.buildColumns(contactRow, ContactRow.ID_INDEX, ContactRow.STATUS_INDEX)));
        // The spliced query runs as a single-value query, and its Long result is returned as long.
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                getRecursive(contactRow, mainQuery), parameters, long.class);
    }

    @Override
    public List<ContactRow> getRecursive(ContactRow contactRow, DaoCriteria.Builder builder) {
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(contactRow);
        contactRow.setColumnValue(ContactRow.ID_INDEX, Collections.emptyList());
        // The caller's builder is changed: filter columns and an order on display name then id are
        // set on it. The order is ascending, unlike the descending calendar listing.
        String mainQuery = RowUtils.createSelect(contactRow, builder
                .setFilterColumns(RowUtils.buildColumns(contactRow, ContactRow.ID_INDEX, ContactRow.STATUS_INDEX))
                .setOrderColumns(ContactRow.DISPLAY_NAME_INDEX, ContactRow.ID_INDEX)
                .setOrder(Ordering.ASC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                getRecursive(contactRow, mainQuery), parameters, RowUtils.createMapper(getEmptyRow()));
    }

    // Substitutes the id parameter of the main query with a grouped subquery.
    private String getRecursive(ContactRow contactRow, String mainQuery) {
        // The subquery filters on buildColumnsHavingValue for point id and folder id, groups by
        // external id, and takes the maximum id. Only the arguments differ from the calendar version.
        boolean[] outColumns = RowUtils.buildColumnsHavingValue(contactRow, ContactRow.POINT_ID_INDEX, ContactRow.FOLDER_ID_INDEX);
        String secondQuery = RowUtils.createSelect(contactRow, DaoCriteria.newBuilder()
                .setFilterColumns(outColumns)
                .setGroupColumns(RowUtils.buildColumns(contactRow, ContactRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(contactRow, ContactRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(contactRow)));
        // The final character of the subquery text is dropped before splicing. An empty generated
        // string would make substring throw.
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Every literal :ContactId is replaced, so the main query no longer binds that name from
        // the parameters.
        return mainQuery.replace(":ContactId", secondQuery);
    }

    @Override
    public List<ContactRow> searchEmail(ContactRow contactRow, int limit) {
        // The email address must be non-null. For example, XYZ becomes the pattern %xyz%.
        String searchingEmailAddress = contactRow.getEmailAddress().toLowerCase();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("PointId", contactRow.getPointId());
        parameters.addValue("FolderId", contactRow.getFolderId());
        parameters.addValue("EmailAddress", StringUtils.wrap(searchingEmailAddress, "%"));
        parameters.addValue("Limit", limit);

        String searchScript = SqlUtils.loadScript(getScriptPath(), "search-email.sql");
        // An empty folder id switches to search-email-full.sql, and FolderId is still bound with
        // that empty value.
        if (StringUtils.isEmpty(contactRow.getFolderId())) {
            searchScript = SqlUtils.loadScript(getScriptPath(), "search-email-full.sql");
        }

        return getNamedParameterJdbcTemplate().query(searchScript, parameters, RowUtils.createMapper(getEmptyRow()));
    }

    @Override
    public List<ContactRow> searchName(ContactRow contactRow, int limit) {
        // Name search mirrors the email search on the lowercased display name; a null display name
        // throws here.
        String searchingDisplayName = contactRow.getDisplayName().toLowerCase();

        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("PointId", contactRow.getPointId());
        parameters.addValue("FolderId", contactRow.getFolderId());
        parameters.addValue("DisplayName", StringUtils.wrap(searchingDisplayName, "%"));
        parameters.addValue("Limit", limit);

        String searchScript = SqlUtils.loadScript(getScriptPath(), "search-name.sql");
        // A row without a folder id uses search-name-full.sql instead of the folder-scoped script.
        if (StringUtils.isEmpty(contactRow.getFolderId())) {
            searchScript = SqlUtils.loadScript(getScriptPath(), "search-name-full.sql");
        }

        // Results come straight from the named-parameter JDBC template, each row mapped by
        // RowUtils.createMapper over getEmptyRow().
        return getNamedParameterJdbcTemplate().query(searchScript, parameters, RowUtils.createMapper(getEmptyRow()));
    }

}
