-- Groups tables (002_groups), created by the repository provider on PostgreSQL and SQLite.

CREATE TABLE IF NOT EXISTS "Office365Groups" (
    "GroupId" VARCHAR NOT NULL,
    "ExternalGroupId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "Mail" VARCHAR,
    "Description" VARCHAR,
    "Visibility" VARCHAR,
    "Theme" VARCHAR,
    "Types" VARCHAR,
    "CreationOptions" VARCHAR,
    "MailEnabled" BOOLEAN,
    "SecurityEnabled" BOOLEAN,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Expired" TIMESTAMP,
    "PointId" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    PRIMARY KEY ("GroupId")
);

CREATE INDEX IF NOT EXISTS "Office365Groups_ExternalGroupId_idx" ON "Office365Groups" ("ExternalGroupId");
CREATE INDEX IF NOT EXISTS "Office365Groups_PointId_idx" ON "Office365Groups" ("PointId");

CREATE TABLE IF NOT EXISTS "Office365Conversations" (
    "ConversationId" VARCHAR NOT NULL,
    "ExternalConversationId" VARCHAR,
    "Topic" VARCHAR,
    "Updated" TIMESTAMP,
    "PointId" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ConversationId")
);

CREATE INDEX IF NOT EXISTS "Office365Conversations_ExternalConversationId_idx" ON "Office365Conversations" ("ExternalConversationId");
CREATE INDEX IF NOT EXISTS "Office365Conversations_PointId_idx" ON "Office365Conversations" ("PointId");

CREATE TABLE IF NOT EXISTS "Office365Posts" (
    "PostId" VARCHAR NOT NULL,
    "ExternalPostId" VARCHAR NOT NULL,
    "ChangeKey" VARCHAR,
    "Subject" VARCHAR,
    "SenderAddress" VARCHAR,
    "SenderName" VARCHAR,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Received" TIMESTAMP,
    "HasAttachment" BOOLEAN,
    "InternetMessageId" VARCHAR,
    "InReplyTo" VARCHAR,
    "ImmutableId" VARCHAR,
    "Importance" VARCHAR,
    "Size" BIGINT,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("PostId")
);

CREATE INDEX IF NOT EXISTS "Office365Posts_ExternalPostId_idx" ON "Office365Posts" ("ExternalPostId");
CREATE INDEX IF NOT EXISTS "Office365Posts_PointId_idx" ON "Office365Posts" ("PointId");

CREATE TABLE IF NOT EXISTS "Office365PostAttachments" (
    "PostAttachmentId" VARCHAR NOT NULL,
    "PostId" VARCHAR,
    "ExternalId" VARCHAR,
    "Name" VARCHAR,
    "Type" VARCHAR,
    "ContentType" VARCHAR,
    "ContentId" VARCHAR,
    "Inline" BOOLEAN,
    "Size" BIGINT,
    "Modified" TIMESTAMP,
    PRIMARY KEY ("PostAttachmentId")
);

CREATE INDEX IF NOT EXISTS "Office365PostAttachments_ExternalId_idx" ON "Office365PostAttachments" ("ExternalId");

CREATE TABLE IF NOT EXISTS "Office365Plans" (
    "PlanId" VARCHAR NOT NULL,
    "ExternalPlanId" VARCHAR NOT NULL,
    "Title" VARCHAR,
    "Owner" VARCHAR,
    "Created" TIMESTAMP,
    "GroupId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("PlanId")
);

CREATE INDEX IF NOT EXISTS "Office365Plans_ExternalPlanId_idx" ON "Office365Plans" ("ExternalPlanId");
CREATE INDEX IF NOT EXISTS "Office365Plans_PointId_idx" ON "Office365Plans" ("PointId");

CREATE TABLE IF NOT EXISTS "Office365Tasks" (
    "TaskId" VARCHAR NOT NULL,
    "ExternalTaskId" VARCHAR NOT NULL,
    "Title" VARCHAR,
    "Created" TIMESTAMP,
    "Start" TIMESTAMP,
    "Due" TIMESTAMP,
    "Completed" TIMESTAMP,
    "PercentComplete" INTEGER,
    "PlanId" VARCHAR,
    "BucketId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("TaskId")
);

CREATE INDEX IF NOT EXISTS "Office365Tasks_ExternalTaskId_idx" ON "Office365Tasks" ("ExternalTaskId");
CREATE INDEX IF NOT EXISTS "Office365Tasks_PointId_idx" ON "Office365Tasks" ("PointId");

CREATE TABLE IF NOT EXISTS "Office365Buckets" (
    "BucketId" VARCHAR NOT NULL,
    "ExternalBucketId" VARCHAR,
    "Name" VARCHAR,
    "OrderHint" VARCHAR,
    "PlanId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("BucketId")
);

CREATE INDEX IF NOT EXISTS "Office365Buckets_ExternalBucketId_idx" ON "Office365Buckets" ("ExternalBucketId");
CREATE INDEX IF NOT EXISTS "Office365Buckets_PointId_idx" ON "Office365Buckets" ("PointId");
