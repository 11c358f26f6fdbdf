/*
 * A site row tagged with the display-name path and the id path of its ancestor sites.
 */
package com.company.office365.sharepoint.dao.model;

public class SharePointPathableSiteRow extends SharePointSiteRow {

    private static final long serialVersionUID = 5406874263117452780L;

    private final String path;
    private final String ids;

    public SharePointPathableSiteRow(SharePointSiteRow siteRow, String path, String ids) {
        for (int index : COLUMN_INDEXES) {
            setColumnValue(index, siteRow.getColumnValue(index));
        }
        this.path = path;
        this.ids = ids;
    }

    public String getPath() {
        return path;
    }

    public String getIds() {
        return ids;
    }
}
