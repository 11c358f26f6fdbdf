/*
 * Binds a drive from Graph JSON and skips unknown fields. The name, the dates, the type, the quota
 * sizes and the owner identity map directly onto fields.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Identity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph drive: a user's OneDrive, a document library or a group drive.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Drive extends BaseResponse {

    private static final long serialVersionUID = -1747219571130829310L;

    private String name;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    /**
     * Bound by the JSON names of the DriveType constants, such as "documentLibrary".
     */
    private DriveType driveType;
    private String webUrl;
    /**
     * Carries the total and used byte counts of the drive.
     */
    private Quota quota;
    private Identity owner;
}
