package com.company.office365.onedrive.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;

/**
 * Drive item calls beyond the generic Office 365 gate: folder creation, upload sessions and their
 * byte ranges, and sharing links.
 */
public interface DriveItemGate extends Office365Gate<DriveItem> {

    UploadSessionResponse createUploadSession(GateCriteria criteria);

    CreateSharingLinkResponse createSharingLink(GateCriteria criteria);

    /**
     * PUTs one byte range to an upload URL; null when the item is complete, otherwise the next
     * expected range (or the reason phrase of a 401).
     */
    String upload(String url, long off, byte[] buffer, long totalSize);

    DriveItem createFolder(GateCriteria criteria);

}
