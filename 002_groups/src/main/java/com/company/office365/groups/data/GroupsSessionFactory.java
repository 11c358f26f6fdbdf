/*
 * Extends the OneDrive session with three DetailedInfo counters, all bound to the same Exchange
 * metadata-and-content step and exposed through getters for callers to update. When step progress
 * is requested, the group and group attachment counters are merged with the inherited user, mail
 * folder, message and message attachment counters into a single entry for that step.
 */
package com.company.office365.groups.data;

import com.company.core.data.DetailedInfo;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.gate.GroupsGateFactory;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Collections;
import java.util.List;

/**
 * Session of a group job: the OneDrive (and so Outlook) session plus group, group photo and
 * member counters.
 */
public class GroupsSessionFactory<D extends GroupsDaoFactory, G extends GroupsGateFactory> extends OneDriveSessionFactory<D, G> {

    /**
     * One step shared by every counter here, so the merge in getStepInfos combines them all under
     * it.
     */
    private static final JobConstants.EXECUTION_LOGICAL_STEP STEP =
            JobConstants.EXECUTION_LOGICAL_STEP.EXCHANGE_BACKUP_ITEM_METADATA_AND_CONTENT;

    private final DetailedInfo detailedGroups = new DetailedInfo(STEP);
    private final DetailedInfo detailedGroupAttachments = new DetailedInfo(STEP);
    private final DetailedInfo detailedMembers = new DetailedInfo(STEP);

    public GroupsSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        super(request, resources);
    }

    public DetailedInfo getDetailedGroups() {
        return detailedGroups;
    }

    public DetailedInfo getDetailedGroupAttachments() {
        return detailedGroupAttachments;
    }

    public DetailedInfo getDetailedMembers() {
        return detailedMembers;
    }

    /**
     * One step: the group, its photo, the user the mailbox is reached as and the posts.
     */
    @Override
    protected List<DetailedInfo> getStepInfos() {
        // singletonList yields an immutable one-element list, so callers cannot append further
        // steps to it.
        return Collections.singletonList(SessionUtil.mergeInfos(STEP, detailedGroups, detailedGroupAttachments,
                getDetailedUsers(), getDetailedMailFolders(), getDetailedMessages(), getDetailedMessageAttachments()));
    }

}
