/*
 * Graph provider of a reference (link) attachment.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Attachment.providerType is read through these names, so "oneDriveBusiness" becomes
 * ONE_DRIVE_BUSINESS.
 */
public enum ReferenceAttachmentProvider {
    @JsonProperty("other")
    OTHER,
    @JsonProperty("oneDriveBusiness")
    ONE_DRIVE_BUSINESS,
    @JsonProperty("oneDriveConsumer")
    ONE_DRIVE_CONSUMER,
    @JsonProperty("dropbox")
    DROPBOX
}
