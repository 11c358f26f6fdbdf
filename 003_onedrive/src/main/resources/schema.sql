-- OneDrive tables (003_onedrive), created by the repository provider on PostgreSQL and SQLite.

CREATE TABLE IF NOT EXISTS "Office365Drives" (
    "DriveId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "ExternalDriveId" VARCHAR NOT NULL,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Type" CHAR(1),
    "TotalSize" BIGINT,
    "UsedSize" BIGINT,
    "Relationship" CHAR(1) NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("DriveId")
);

CREATE INDEX IF NOT EXISTS "Office365Drives_PointId_idx" ON "Office365Drives" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365Drives_ExternalDriveId_idx" ON "Office365Drives" ("ExternalDriveId");

CREATE TABLE IF NOT EXISTS "Office365DriveItems" (
    "DriveItemId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "ExternalDriveItemId" VARCHAR NOT NULL,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Hash" VARCHAR,
    "DriveId" VARCHAR NOT NULL,
    "Size" BIGINT,
    "Status" CHAR(1) NOT NULL,
    "Container" BOOLEAN,
    "ParentDriveItemId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "ETag" VARCHAR,
    "ModifiedBy" VARCHAR,
    "ChunkCount" INTEGER,
    PRIMARY KEY ("DriveItemId")
);

CREATE INDEX IF NOT EXISTS "Office365DriveItems_PointId_idx" ON "Office365DriveItems" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365DriveItems_ExternalDriveItemId_idx" ON "Office365DriveItems" ("ExternalDriveItemId");
CREATE INDEX IF NOT EXISTS "Office365DriveItems_ParentDriveItemId_idx" ON "Office365DriveItems" ("ParentDriveItemId");
CREATE INDEX IF NOT EXISTS "Office365DriveItems_DriveId_idx" ON "Office365DriveItems" ("DriveId");
