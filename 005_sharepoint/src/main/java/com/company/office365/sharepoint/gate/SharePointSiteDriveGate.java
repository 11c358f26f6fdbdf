/*
 * Reads the drives (document libraries) of a site through Graph.
 */
package com.company.office365.sharepoint.gate;

import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;

public interface SharePointSiteDriveGate {

    /**
     * The drive of the site with that name, or null.
     */
    SharePointSiteDrive getSharePointSiteDriveByName(String siteId, String name);
}
