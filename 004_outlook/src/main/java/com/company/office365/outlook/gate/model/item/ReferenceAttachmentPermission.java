/*
 * Graph permission granted by a reference (link) attachment.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Attachment.permission is read through these names, so "anonymousView" becomes ANONYMOUS_VIEW;
 * the constant names never appear in JSON.
 */
public enum ReferenceAttachmentPermission {
    @JsonProperty("other")
    OTHER,
    @JsonProperty("view")
    VIEW,
    @JsonProperty("edit")
    EDIT,
    @JsonProperty("anonymousView")
    ANONYMOUS_VIEW,
    @JsonProperty("anonymousEdit")
    ANONYMOUS_EDIT,
    @JsonProperty("organizationView")
    ORGANIZATION_VIEW,
    @JsonProperty("organizationEdit")
    ORGANIZATION_EDIT
}
