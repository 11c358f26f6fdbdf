/*
 * Extends the OneDrive merge. The inherited move handles the team drive first; then, only when
 * there is a newer point, each Teams row type is moved from the older point into the newer one and
 * its duplicates are cleaned up. Finally the older point's channel metadata rows are deleted. The
 * type argument S lets the handler work with any TeamsSessionFactory, whose TeamsDaoFactory
 * supplies one DAO per row type.
 */
package com.company.office365.teams.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.util.RetentionUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;

import java.util.Objects;

/**
 * Merges an older Teams point into a newer one: the team drive as OneDrive does, then the team,
 * channel, tab, member and chat message rows, keeping the latest row of each item. The chat message
 * packs of the older point are superseded by those of the newer one, so its channel metadata rows
 * are dropped.
 */
public class DeleteBackupHandler<S extends TeamsSessionFactory<?, ?>>
        extends com.company.office365.onedrive.handler.DeleteBackupHandler<S> {

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        // The inherited OneDrive step goes first and runs even when there is no newer point.
        super.move(sessionFactory, objectRow, fromPointRow, toPointRow);
        // Without a newer point there is nothing to merge into, so the Teams rows and metadata are
        // left as they are here.
        if (Objects.isNull(toPointRow)) {
            return;
        }
        TeamsDaoFactory daoFactory = sessionFactory.getDaoFactory();
        // Each type is moved and then deduplicated before the next type starts. The cleanup only
        // sees the merged rows after moveItems, so the two calls must keep this order.
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, TeamRow.class, TeamRow.ID_INDEX, TeamRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getTeamDao(), TeamRow.class,
                TeamRow.ID_INDEX, TeamRow.POINT_ID_INDEX, TeamRow.STATUS_INDEX);
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, ChannelRow.class, ChannelRow.ID_INDEX, ChannelRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getChannelDao(), ChannelRow.class,
                ChannelRow.ID_INDEX, ChannelRow.POINT_ID_INDEX, ChannelRow.STATUS_INDEX);
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, TabRow.class, TabRow.ID_INDEX, TabRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getTabDao(), TabRow.class,
                TabRow.ID_INDEX, TabRow.POINT_ID_INDEX, TabRow.STATUS_INDEX);
        // Team members are stored as UserRow and reached through the user DAO.
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, UserRow.class, UserRow.ID_INDEX, UserRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getUserDao(), UserRow.class,
                UserRow.ID_INDEX, UserRow.POINT_ID_INDEX, UserRow.STATUS_INDEX);
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, ChatMessageRow.class, ChatMessageRow.ID_INDEX,
                ChatMessageRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getChatMessageDao(), ChatMessageRow.class,
                ChatMessageRow.ID_INDEX, ChatMessageRow.POINT_ID_INDEX, ChatMessageRow.STATUS_INDEX);
        // A filter row with only the point id set selects the older point's channel metadata rows
        // for deletion.
        ChannelMetadataRow metadataFilter = new ChannelMetadataRow();
        metadataFilter.setPointId(fromPointRow.getId());
        daoFactory.getChannelMetadataDao().delete(metadataFilter);
    }
}
