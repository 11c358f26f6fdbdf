/*
 * Extends the Outlook session with three DetailedInfo counters, one each for drives, folders and
 * files. All three are tagged with the same item metadata and content step. getStepInfos reports
 * folders and files merged into that single step, and fillBackupDetails adds their counts to the
 * backup detail map after the parent's own entries. Handlers reach the counters through the
 * getters.
 */
package com.company.office365.onedrive.data;

import com.company.core.data.DetailedInfo;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Session of a OneDrive job: the Outlook session plus drive, folder and file counters. SharePoint,
 * Teams and Groups sessions extend it.
 */
public class OneDriveSessionFactory<D extends OneDriveDaoFactory, G extends OneDriveGateFactory> extends OutlookSessionFactory<D, G> {

    /**
     * Sharing one step tag is what lets SessionUtil.mergeInfos combine the folder and file
     * counters into one entry.
     */
    private final DetailedInfo detailedDrives = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedFolders = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);
    private final DetailedInfo detailedFiles = new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT);

    public OneDriveSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        super(request, resources);
    }

    public DetailedInfo getDetailedDrives() {
        return detailedDrives;
    }

    public DetailedInfo getDetailedFolders() {
        return detailedFolders;
    }

    public DetailedInfo getDetailedFiles() {
        return detailedFiles;
    }

    /**
     * One step: folders and files of the drive.
     */
    @Override
    protected List<DetailedInfo> getStepInfos() {
        // Wrapped with Collections.singletonList, so the returned list is immutable and always has
        // exactly one element.
        return Collections.singletonList(SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
                detailedFolders, detailedFiles));
    }

    @Override
    protected void fillBackupDetails(Map<String, Object> details) {
        // The parent fills its entries first; the two folder and file keys are then added on top.
        super.fillBackupDetails(details);
        // Folder counts go under "cnt_od_fld" and file counts under "cnt_od_fl".
        fillBackupDetails(details, "cnt_od_fld", detailedFolders);
        fillBackupDetails(details, "cnt_od_fl", detailedFiles);
    }

}
