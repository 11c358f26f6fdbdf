/*
 * Carries one drive through site recovery. The drive id and name are fixed at construction. The
 * source and actual item ids, the stored list row and the target list, site id and site URL start
 * as null and are filled in later through setters. The class itself contains no logic.
 */
package com.company.office365.sharepoint.handler.recovery.data;

import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.pojo.list.SPList;

public class DriveDescriptor {
    /**
     * Only the id and name are final; every other field can be reassigned at any time.
     */
    private final String driveId;
    private final String name;
    private String sourceItemId;
    private String actualItemId;
    private SharePointListRow sharePointListRow;

    /**
     * Target fields describe where the drive is restored to and stay null until a caller sets
     * them.
     */
    private SPList targetList;
    private String targetSiteId;
    private String targetSiteUrl;

    public DriveDescriptor(String driveId, String name) {
        this.driveId = driveId;
        this.name = name;
    }

    public String getDriveId() {
        return driveId;
    }

    public String getName() {
        return name;
    }

    public String getSourceItemId() {
        return sourceItemId;
    }

    public void setSourceItemId(String sourceItemId) {
        this.sourceItemId = sourceItemId;
    }

    public String getActualItemId() {
        return actualItemId;
    }

    public void setActualItemId(String actualItemId) {
        this.actualItemId = actualItemId;
    }

    public SharePointListRow getSharePointListRow() {
        return sharePointListRow;
    }

    public void setSharePointListRow(SharePointListRow sharePointListRow) {
        this.sharePointListRow = sharePointListRow;
    }

    public SPList getTargetList() {
        return targetList;
    }

    public void setTargetList(SPList targetList) {
        this.targetList = targetList;
    }

    public String getTargetSiteId() {
        return targetSiteId;
    }

    public void setTargetSiteId(String targetSiteId) {
        this.targetSiteId = targetSiteId;
    }

    public String getTargetSiteUrl() {
        return targetSiteUrl;
    }

    public void setTargetSiteUrl(String targetSiteUrl) {
        this.targetSiteUrl = targetSiteUrl;
    }
}
