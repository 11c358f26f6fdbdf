package com.company.office365.teams.dao;

import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * Channel rows of a team.
 */
public interface ChannelDao extends OutlookDao<ChannelRow> {

    @Override
    default ChannelRow get(String channelId) {
        ChannelRow row = new ChannelRow();
        row.setId(channelId);
        return get(row);
    }

    /**
     * The latest row of each channel over the points the filter's PointId column holds, filtered by
     * the row's other values.
     */
    List<ChannelRow> getRecursive(ChannelRow channelRow, DaoCriteria.Builder criteriaBuilder);

}
