/*
 * Reads the drives (document libraries) of a site through Graph (sites/{site}/drives).
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.IteratorGate;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.sharepoint.gate.SharePointSiteDriveGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.util.Office365Util;

import java.util.Objects;

public class SharePointSiteDriveGateImpl implements SharePointSiteDriveGate {

    private final Office365Gate<Drive> driveGate;

    public SharePointSiteDriveGateImpl(Office365Gate<Drive> driveGate) {
        this.driveGate = driveGate;
    }

    @Override
    public SharePointSiteDrive getSharePointSiteDriveByName(String siteId, String name) {
        // Binds the drive gate to the Graph path built from the site id: for example, site id
        // "abc" gives "sites/abc/drives". Pages are then read one by one.
        IteratorGate<Drive> page = driveGate.bind(Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "drives")));
        while (page.hasNext()) {
            for (Drive drive : page.next()) {
                // The comparison is exact and null-safe. The first matching drive on the earliest
                // page wins, and no further pages are read after a match.
                if (Objects.equals(drive.getName(), name)) {
                    return new SharePointSiteDrive(siteId, drive);
                }
            }
        }
        // Reached when no page holds a drive of that name, including a site with no drives at all.
        return null;
    }
}
