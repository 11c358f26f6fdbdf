/*
 * Chat message rows. The recursive reads take a filter row whose PointId column holds the point
 * ids of a chain: an inner select picks the latest row of each message (by external id) over
 * those points, and the outer select filters these rows by the row's other values.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.ChatMessageDao;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class ChatMessageDaoImpl extends AbstractDao<ChatMessageRow> implements ChatMessageDao {

    /**
     * Columns the outer select filters on when they hold a value; the point and checksum columns
     * belong to the inner select.
     */
    private static final int[] MAIN_FILTER_COLUMNS = {ChatMessageRow.ID_INDEX, ChatMessageRow.EXTERNAL_ID_INDEX,
            ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX, ChatMessageRow.CHANNEL_ID_INDEX, ChatMessageRow.STATUS_INDEX};

    /**
     * Column 0 holds this one-element list while the outer select is built, so that it renders as
     * an IN over the id parameter, which the inner select then replaces (the parameters are taken
     * from the row before).
     */
    private static final List<String> INNER_SELECT_PLACEHOLDER = List.of("");

    public ChatMessageDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public long getRecursiveCount(ChatMessageRow row) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(ChatMessageRow.ID_INDEX, INNER_SELECT_PLACEHOLDER);
        String mainQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setCountColumns(RowUtils.buildColumns(ChatMessageRow.class, ChatMessageRow.ID_INDEX))
                .setFilterColumns(RowUtils.buildColumns(row, MAIN_FILTER_COLUMNS))
                .setOrderColumns(RowUtils.buildColumns(ChatMessageRow.class)));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(row, mainQuery), params, Long.TYPE);
    }

    /**
     * Oldest first (by creation, then id), as replies are shown.
     */
    @Override
    public List<ChatMessageRow> getRecursive(ChatMessageRow row, DaoCriteria.Builder builder) {
        return select(row, builder.setOrder(Ordering.ASC));
    }

    /**
     * Newest first (by creation, then id), as the root messages of a channel are shown.
     */
    @Override
    public List<ChatMessageRow> getRecursiveByCreated(ChatMessageRow row, DaoCriteria.Builder builder) {
        return select(row, builder.setOrder(Ordering.DESC));
    }

    private List<ChatMessageRow> select(ChatMessageRow row, DaoCriteria.Builder orderedBuilder) {
        MapSqlParameterSource params = RowUtils.mapSqlParameters(row);
        row.setColumnValue(ChatMessageRow.ID_INDEX, INNER_SELECT_PLACEHOLDER);
        String mainQuery = RowUtils.createSelect(row, orderedBuilder
                .setFilterColumns(RowUtils.buildColumns(row, MAIN_FILTER_COLUMNS))
                .setOrderColumns(ChatMessageRow.CREATED_INDEX, ChatMessageRow.ID_INDEX));
        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(row, mainQuery), params,
                RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(ChatMessageRow row, String mainQuery) {
        String innerQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumnsHavingValue(row, ChatMessageRow.POINT_ID_INDEX, ChatMessageRow.CHANNEL_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(row, ChatMessageRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(row, ChatMessageRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(row)));
        // Without its closing semicolon the inner select takes the place of the id parameter.
        innerQuery = innerQuery.substring(0, innerQuery.length() - 1);
        return mainQuery.replace(":" + ChatMessageRow.ID_COLUMN_NAME, innerQuery);
    }

}
