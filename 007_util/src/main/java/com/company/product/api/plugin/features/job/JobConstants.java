/*
 * Lombok's @UtilityClass makes the holder uninstantiable. Its only member is the step enum,
 * covering object size calculation and backup steps for Exchange, OneDrive, SharePoint and Teams.
 */
package com.company.product.api.plugin.features.job;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class JobConstants {

    /**
     * Steps of a job whose progress is reported separately.
     */
    public enum EXECUTION_LOGICAL_STEP {
        CALCULATING_OBJECT_SIZE,
        EXCHANGE_BACKUP_ITEM_METADATA_AND_CONTENT,
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT,
        SHAREPOINT_BACKUP_SITE_METADATA,
        SHAREPOINT_BACKUP_LISTS_CONTENT,
        SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
        TEAM_BACKUP_METADATA,
        TEAM_BACKUP_ITEM_METADATA_AND_CONTENT
    }
}
