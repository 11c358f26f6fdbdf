package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.ChannelDao;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class ChannelDaoImpl extends AbstractDao<ChannelRow> implements ChannelDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/channel/%s";

    /**
     * Column 0 holds this one-element list while the outer select is built, so that it renders as
     * an IN over the id parameter, which the inner select then replaces (the parameters are taken
     * from the row before).
     */
    private static final List<String> INNER_SELECT_PLACEHOLDER = List.of("");

    public ChannelDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<ChannelRow> getRecursive(ChannelRow channelRow, DaoCriteria.Builder builder) {
        // Parameters are taken before column 0 becomes the placeholder of the inner select.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(channelRow);
        channelRow.setColumnValue(ChannelRow.ID_INDEX, INNER_SELECT_PLACEHOLDER);
        String mainQuery = RowUtils.createSelect(channelRow, builder
                .setFilterColumns(RowUtils.buildColumns(channelRow, ChannelRow.ID_INDEX, ChannelRow.EXTERNAL_ID_INDEX,
                        ChannelRow.MEMBERSHIP_TYPE_INDEX, ChannelRow.TEAM_ID_INDEX, ChannelRow.IS_PRIMARY_CHANNEL_INDEX,
                        ChannelRow.STATUS_INDEX))
                .setOrderColumns(RowUtils.buildColumns(ChannelRow.class, ChannelRow.ID_INDEX)));
        // The latest row of each channel (by external id) over the filter's points.
        String innerQuery = RowUtils.createSelect(channelRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(channelRow, ChannelRow.POINT_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(channelRow, ChannelRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(channelRow, ChannelRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(channelRow)));
        innerQuery = innerQuery.substring(0, innerQuery.length() - 1);
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                mainQuery.replace(":" + ChannelRow.ID_COLUMN_NAME, innerQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

}
