package com.company.office365.teams.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;

/**
 * The row that carries a channel's chat message pack blob in one point.
 */
public interface ChannelMetadataDao extends Dao<ChannelMetadataRow> {

    /**
     * The metadata row of the channel (by its external id) in exactly that point, or null.
     */
    default ChannelMetadataRow get(PointRow pointRow, ChannelRow channelRow) {
        ChannelMetadataRow filter = new ChannelMetadataRow();
        filter.setPointId(pointRow.getId());
        filter.setExternalChannelId(channelRow.getExternalId());
        return get(filter);
    }

}
