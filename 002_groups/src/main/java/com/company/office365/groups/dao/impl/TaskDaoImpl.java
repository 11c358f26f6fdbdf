package com.company.office365.groups.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.groups.dao.TaskDao;
import com.company.office365.groups.dao.model.TaskRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

/**
 * getRecursive builds the outer select over the caller's row and replaces its :TaskId parameter
 * with an inner select of the latest row id per external id over the point ids and the plan id when set.
 */
@Component
public class TaskDaoImpl extends AbstractDao<TaskRow> implements TaskDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/groups/script/task/%s";

    public TaskDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<TaskRow> getRecursive(final TaskRow row, final DaoCriteria.Builder builder) {
        // Parameters come from the row before column 0 is cleared.
        final MapSqlParameterSource params = RowUtils.mapSqlParameters(row);

        row.setColumnValue(TaskRow.ID_INDEX, Collections.emptyList());
        final String mainQuery = RowUtils.createSelect(row,
                builder.setFilterColumns(RowUtils.buildColumns(row, TaskRow.ID_INDEX, TaskRow.STATUS_INDEX))
                        .setOrderColumns(TaskRow.ID_INDEX));
        final String secondQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumnsHavingValue(row, TaskRow.POINT_ID_INDEX, TaskRow.PLAN_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(row, TaskRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(row, TaskRow.ID_INDEX))
                .setOrderColumns(new int[0]));
        // The inner select's closing semicolon is dropped so it can stand in for the parameter.
        final String query = mainQuery.replace(":TaskId", secondQuery.substring(0, secondQuery.length() - 1));
        return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()));
    }

}
