/*
 * A drive (document library) of a site: the site's and the drive's external ids, the drive's name
 * and, once saved, the id of its drive row.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.onedrive.gate.model.item.Drive;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SharePointSiteDrive implements Serializable {

    private static final long serialVersionUID = -4964553580227624611L;

    private String siteId;
    private String driveId;
    private String rowDriveId;
    private String name;

    public SharePointSiteDrive(String siteId, Drive drive) {
        this.siteId = siteId;
        this.driveId = drive.getId();
        this.name = drive.getName();
    }
}
