package com.company.office365.groups.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.groups.dao.PostDao;
import com.company.office365.groups.dao.model.PostRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

/**
 * getRecursive builds the outer select over the caller's row and replaces its :PostId parameter
 * with an inner select of the latest row id per external id over the point ids.
 */
@Component
public class PostDaoImpl extends AbstractDao<PostRow> implements PostDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/groups/script/post/%s";

    public PostDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<PostRow> getRecursive(final PostRow row, final DaoCriteria.Builder builder) {
        // Parameters come from the row before column 0 is cleared.
        final MapSqlParameterSource params = RowUtils.mapSqlParameters(row);

        row.setColumnValue(PostRow.ID_INDEX, Collections.emptyList());
        final String mainQuery = RowUtils.createSelect(row,
                builder.setFilterColumns(RowUtils.buildColumns(row, PostRow.ID_INDEX, PostRow.STATUS_INDEX))
                        .setOrderColumns(PostRow.ID_INDEX));
        final String secondQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumnsHavingValue(row, PostRow.POINT_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(row, PostRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(row, PostRow.ID_INDEX))
                .setOrderColumns(new int[0]));
        // The inner select's closing semicolon is dropped so it can stand in for the parameter.
        final String query = mainQuery.replace(":PostId", secondQuery.substring(0, secondQuery.length() - 1));
        return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()));
    }

}
