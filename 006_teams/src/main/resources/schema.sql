-- Teams tables (006_teams), created by the repository provider on PostgreSQL and SQLite.

CREATE TABLE IF NOT EXISTS "Office365Teams" (
    "TeamId" VARCHAR NOT NULL,
    "ExternalTeamId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "Created" TIMESTAMP,
    "DriveId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("TeamId")
);

CREATE INDEX IF NOT EXISTS "Office365Teams_PointId_idx" ON "Office365Teams" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365Teams_ExternalTeamId_idx" ON "Office365Teams" ("ExternalTeamId");

CREATE TABLE IF NOT EXISTS "Office365Channels" (
    "ChannelId" VARCHAR NOT NULL,
    "ExternalChannelId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "Description" VARCHAR,
    "MembershipType" CHAR(1),
    "Created" TIMESTAMP,
    "TeamId" VARCHAR NOT NULL,
    "IsPrimaryChannel" BOOLEAN,
    "ExternalDriveItemId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ChannelId")
);

CREATE INDEX IF NOT EXISTS "Office365Channels_PointId_idx" ON "Office365Channels" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365Channels_ExternalChannelId_idx" ON "Office365Channels" ("ExternalChannelId");
CREATE INDEX IF NOT EXISTS "Office365Channels_TeamId_idx" ON "Office365Channels" ("TeamId");

CREATE TABLE IF NOT EXISTS "Office365ChannelMetadata" (
    "ChannelMetadataId" VARCHAR NOT NULL,
    "ChannelId" VARCHAR NOT NULL,
    "ExternalChannelId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    PRIMARY KEY ("ChannelMetadataId")
);

CREATE INDEX IF NOT EXISTS "Office365ChannelMetadata_PointId_idx" ON "Office365ChannelMetadata" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365ChannelMetadata_ExternalChannelId_idx" ON "Office365ChannelMetadata" ("ExternalChannelId");

CREATE TABLE IF NOT EXISTS "Office365ChatMessages" (
    "ChatMessageId" VARCHAR NOT NULL,
    "ExternalChatMessageId" VARCHAR NOT NULL,
    "ReplyToExternalId" VARCHAR,
    "Subject" VARCHAR,
    "BodyText" VARCHAR,
    "AuthorName" VARCHAR,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Deleted" TIMESTAMP,
    "ChannelId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ChatMessageId")
);

CREATE INDEX IF NOT EXISTS "Office365ChatMessages_PointId_idx" ON "Office365ChatMessages" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365ChatMessages_ExternalChatMessageId_idx" ON "Office365ChatMessages" ("ExternalChatMessageId");
CREATE INDEX IF NOT EXISTS "Office365ChatMessages_ChannelId_idx" ON "Office365ChatMessages" ("ChannelId");
CREATE INDEX IF NOT EXISTS "Office365ChatMessages_ReplyToExternalId_idx" ON "Office365ChatMessages" ("ReplyToExternalId");

CREATE TABLE IF NOT EXISTS "Office365Tabs" (
    "TabId" VARCHAR NOT NULL,
    "ExternalTabId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "Type" VARCHAR,
    "WebUrl" VARCHAR,
    "ChannelId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("TabId")
);

CREATE INDEX IF NOT EXISTS "Office365Tabs_PointId_idx" ON "Office365Tabs" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365Tabs_ExternalTabId_idx" ON "Office365Tabs" ("ExternalTabId");
CREATE INDEX IF NOT EXISTS "Office365Tabs_ChannelId_idx" ON "Office365Tabs" ("ChannelId");
