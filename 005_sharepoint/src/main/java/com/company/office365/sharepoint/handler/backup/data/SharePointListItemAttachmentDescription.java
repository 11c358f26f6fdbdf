/*
 * An attachment whose row is saved and whose content is still to be downloaded: the site it is
 * read from, the point and row its blob belongs to, and where SharePoint keeps it.
 */
package com.company.office365.sharepoint.handler.backup.data;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SharePointListItemAttachmentDescription {

    private final String siteWebUrl;
    private final PointRow pointRow;
    private final SharePointListItemAttachmentRow row;
    private final SharePointListItemAttachmentDescriptor descriptor;
}
