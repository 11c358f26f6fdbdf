-- SharePoint tables (005_sharepoint), created by the repository provider on PostgreSQL and SQLite.

CREATE TABLE IF NOT EXISTS "SharePointSites" (
    "SiteId" VARCHAR NOT NULL,
    "ExternalSiteId" VARCHAR NOT NULL,
    "ParentId" VARCHAR,
    "ExternalParentSiteId" VARCHAR,
    "Name" VARCHAR,
    "DisplayName" VARCHAR,
    "Description" VARCHAR,
    "WebUrl" VARCHAR,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Recoverable" BOOLEAN,
    "Root" BOOLEAN,
    "ExternalDriveId" VARCHAR,
    "Size" BIGINT,
    "OwnerInfo" VARCHAR,
    "Language" VARCHAR,
    "WebTemplate" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("SiteId")
);

CREATE INDEX IF NOT EXISTS "SharePointSites_ExternalSiteId_idx" ON "SharePointSites" ("ExternalSiteId");
CREATE INDEX IF NOT EXISTS "SharePointSites_ExternalParentSiteId_idx" ON "SharePointSites" ("ExternalParentSiteId");
CREATE INDEX IF NOT EXISTS "SharePointSites_PointId_idx" ON "SharePointSites" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointLists" (
    "ListId" VARCHAR NOT NULL,
    "ExternalListId" VARCHAR NOT NULL,
    "ExternalSiteId" VARCHAR NOT NULL,
    "Name" VARCHAR,
    "DisplayName" VARCHAR,
    "Description" VARCHAR,
    "WebUrl" VARCHAR,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "System" BOOLEAN,
    "ExternalDriveId" VARCHAR,
    "ListInfo" VARCHAR,
    "Size" BIGINT,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ListId")
);

CREATE INDEX IF NOT EXISTS "SharePointLists_ExternalListId_idx" ON "SharePointLists" ("ExternalListId");
CREATE INDEX IF NOT EXISTS "SharePointLists_PointId_idx" ON "SharePointLists" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListItems" (
    "ListItemId" VARCHAR NOT NULL,
    "ExternalListItemId" VARCHAR NOT NULL,
    "ExternalSiteId" VARCHAR NOT NULL,
    "ExternalListId" VARCHAR NOT NULL,
    "Name" VARCHAR,
    "Description" VARCHAR,
    "WebUrl" VARCHAR,
    "CreatedByUserName" VARCHAR,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "ContentType" VARCHAR,
    "Size" BIGINT,
    "Attachments" BOOLEAN,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    "ETag" VARCHAR,
    PRIMARY KEY ("ListItemId")
);

CREATE INDEX IF NOT EXISTS "SharePointListItems_ExternalListItemId_idx" ON "SharePointListItems" ("ExternalListItemId");
CREATE INDEX IF NOT EXISTS "SharePointListItems_ExternalListId_idx" ON "SharePointListItems" ("ExternalListId");
CREATE INDEX IF NOT EXISTS "SharePointListItems_PointId_idx" ON "SharePointListItems" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListItemFields" (
    "ListItemFieldId" VARCHAR NOT NULL,
    "ListItemId" VARCHAR NOT NULL,
    "ExternalListColumnId" VARCHAR,
    "Name" VARCHAR,
    "ClassName" VARCHAR,
    "Value" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    PRIMARY KEY ("ListItemFieldId")
);

CREATE INDEX IF NOT EXISTS "SharePointListItemFields_ListItemId_idx" ON "SharePointListItemFields" ("ListItemId");
CREATE INDEX IF NOT EXISTS "SharePointListItemFields_PointId_idx" ON "SharePointListItemFields" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListItemAttachments" (
    "ListItemAttachmentId" VARCHAR NOT NULL,
    "ListItemId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "Url" VARCHAR,
    "Size" BIGINT,
    "PointId" VARCHAR NOT NULL,
    PRIMARY KEY ("ListItemAttachmentId")
);

CREATE INDEX IF NOT EXISTS "SharePointListItemAttachments_ListItemId_idx" ON "SharePointListItemAttachments" ("ListItemId");
CREATE INDEX IF NOT EXISTS "SharePointListItemAttachments_PointId_idx" ON "SharePointListItemAttachments" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListItemComments" (
    "ListItemCommentId" VARCHAR NOT NULL,
    "ListItemId" VARCHAR NOT NULL,
    "ExternalCommentId" VARCHAR,
    "Text" VARCHAR,
    "Author" VARCHAR,
    "Created" TIMESTAMP,
    "PointId" VARCHAR NOT NULL,
    PRIMARY KEY ("ListItemCommentId")
);

CREATE INDEX IF NOT EXISTS "SharePointListItemComments_ListItemId_idx" ON "SharePointListItemComments" ("ListItemId");
CREATE INDEX IF NOT EXISTS "SharePointListItemComments_PointId_idx" ON "SharePointListItemComments" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListColumns" (
    "ListColumnId" VARCHAR NOT NULL,
    "ExternalListColumnId" VARCHAR NOT NULL,
    "ExternalSiteId" VARCHAR,
    "ExternalListId" VARCHAR NOT NULL,
    "Name" VARCHAR,
    "DisplayName" VARCHAR,
    "Description" VARCHAR,
    "ColumnGroup" VARCHAR,
    "EnforceUniqueValues" BOOLEAN,
    "Hidden" BOOLEAN,
    "Indexed" BOOLEAN,
    "ReadOnly" BOOLEAN,
    "Required" BOOLEAN,
    "Calculated" VARCHAR,
    "Choice" VARCHAR,
    "Currency" VARCHAR,
    "DateTime" VARCHAR,
    "DefaultValue" VARCHAR,
    "Geolocation" VARCHAR,
    "Lookup" VARCHAR,
    "MsGraphBoolean" VARCHAR,
    "Number" VARCHAR,
    "PersonOrGroup" VARCHAR,
    "Text" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ListColumnId")
);

CREATE INDEX IF NOT EXISTS "SharePointListColumns_ExternalListColumnId_idx" ON "SharePointListColumns" ("ExternalListColumnId");
CREATE INDEX IF NOT EXISTS "SharePointListColumns_ExternalListId_idx" ON "SharePointListColumns" ("ExternalListId");
CREATE INDEX IF NOT EXISTS "SharePointListColumns_PointId_idx" ON "SharePointListColumns" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListContentTypes" (
    "ListContentTypeId" VARCHAR NOT NULL,
    "ExternalContentTypeId" VARCHAR NOT NULL,
    "ExternalParentContentTypeId" VARCHAR,
    "Name" VARCHAR,
    "Description" VARCHAR,
    "ContentTypeGroup" VARCHAR,
    "Hidden" BOOLEAN,
    "ReadOnly" BOOLEAN,
    "Sealed" BOOLEAN,
    "InheritedFrom" VARCHAR,
    "ContentTypeOrder" VARCHAR,
    "ColumnLinks" VARCHAR,
    "ExternalSiteId" VARCHAR,
    "ExternalListId" VARCHAR NOT NULL,
    "ListId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ListContentTypeId")
);

CREATE INDEX IF NOT EXISTS "SharePointListContentTypes_ExternalContentTypeId_idx" ON "SharePointListContentTypes" ("ExternalContentTypeId");
CREATE INDEX IF NOT EXISTS "SharePointListContentTypes_ExternalListId_idx" ON "SharePointListContentTypes" ("ExternalListId");
CREATE INDEX IF NOT EXISTS "SharePointListContentTypes_PointId_idx" ON "SharePointListContentTypes" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointListItemDriveItems" (
    "ListItemDriveItemId" VARCHAR NOT NULL,
    "ExternalListItemId" VARCHAR NOT NULL,
    "ExternalSiteId" VARCHAR,
    "ExternalListId" VARCHAR NOT NULL,
    "ExternalDriveId" VARCHAR,
    "ExternalDriveItemId" VARCHAR,
    "ListItemId" VARCHAR,
    "DriveItemId" VARCHAR,
    "Name" VARCHAR,
    "WebUrl" VARCHAR,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "ContentType" VARCHAR,
    "ETag" VARCHAR,
    "Size" BIGINT,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ListItemDriveItemId")
);

CREATE INDEX IF NOT EXISTS "SharePointListItemDriveItems_ExternalListItemId_idx" ON "SharePointListItemDriveItems" ("ExternalListItemId");
CREATE INDEX IF NOT EXISTS "SharePointListItemDriveItems_ExternalListId_idx" ON "SharePointListItemDriveItems" ("ExternalListId");
CREATE INDEX IF NOT EXISTS "SharePointListItemDriveItems_ListItemId_idx" ON "SharePointListItemDriveItems" ("ListItemId");
CREATE INDEX IF NOT EXISTS "SharePointListItemDriveItems_PointId_idx" ON "SharePointListItemDriveItems" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointSiteUsers" (
    "SiteUserId" VARCHAR NOT NULL,
    "ExternalSiteUserId" VARCHAR NOT NULL,
    "ParentId" VARCHAR,
    "Email" VARCHAR,
    "IsHiddenInUI" BOOLEAN,
    "IsSiteAdmin" BOOLEAN,
    "LoginName" VARCHAR,
    "PrincipalType" INTEGER,
    "Title" VARCHAR,
    "UserId" BOOLEAN,
    "NameId" VARCHAR,
    "NameIdIssuer" VARCHAR,
    "IsEmailAuthenticationGuestUser" BOOLEAN,
    "IsShareByEmailGuestUser" BOOLEAN,
    "Expiration" VARCHAR,
    "UserPrincipalName" VARCHAR,
    "ExternalSiteId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("SiteUserId")
);

CREATE INDEX IF NOT EXISTS "SharePointSiteUsers_ExternalSiteUserId_idx" ON "SharePointSiteUsers" ("ExternalSiteUserId");
CREATE INDEX IF NOT EXISTS "SharePointSiteUsers_PointId_idx" ON "SharePointSiteUsers" ("PointId");

CREATE TABLE IF NOT EXISTS "SharePointSiteDrives" (
    "SiteDriveId" VARCHAR NOT NULL,
    "ExternalSiteId" VARCHAR NOT NULL,
    "ExternalDriveId" VARCHAR NOT NULL,
    "DriveId" VARCHAR NOT NULL,
    PRIMARY KEY ("SiteDriveId")
);

CREATE INDEX IF NOT EXISTS "SharePointSiteDrives_DriveId_idx" ON "SharePointSiteDrives" ("DriveId");
