-- Outlook tables (004_outlook), created by the repository provider on PostgreSQL and SQLite.

CREATE TABLE IF NOT EXISTS "Office365Users" (
    "UserId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR NOT NULL,
    "GivenName" VARCHAR,
    "JobTitle" VARCHAR,
    "Mail" VARCHAR,
    "MobilePhone" VARCHAR,
    "OfficeLocation" VARCHAR,
    "PreferredLanguage" VARCHAR,
    "Surname" VARCHAR,
    "PrincipalName" VARCHAR NOT NULL,
    "ExternalUserId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    "Type" CHAR(1),
    "ArchiveName" VARCHAR,
    PRIMARY KEY ("UserId")
);

CREATE INDEX IF NOT EXISTS "Office365Users_PointId_idx" ON "Office365Users" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365Users_ExternalUserId_idx" ON "Office365Users" ("ExternalUserId");

CREATE TABLE IF NOT EXISTS "OutlookFolders" (
    "FolderId" VARCHAR NOT NULL,
    "DisplayName" VARCHAR,
    "WellKnownName" VARCHAR,
    "ExternalId" VARCHAR NOT NULL,
    "Type" CHAR(1) NOT NULL,
    "UserId" VARCHAR,
    "ParentId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    "ReadOnly" BOOLEAN,
    "Description" VARCHAR,
    PRIMARY KEY ("FolderId")
);

CREATE INDEX IF NOT EXISTS "OutlookFolders_PointId_idx" ON "OutlookFolders" ("PointId");
CREATE INDEX IF NOT EXISTS "OutlookFolders_ExternalId_idx" ON "OutlookFolders" ("ExternalId");
CREATE INDEX IF NOT EXISTS "OutlookFolders_ParentId_idx" ON "OutlookFolders" ("ParentId");

CREATE TABLE IF NOT EXISTS "OutlookMessages" (
    "MessageId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR NOT NULL,
    "Subject" VARCHAR,
    "FolderId" VARCHAR NOT NULL,
    "Received" TIMESTAMP,
    "Sent" TIMESTAMP,
    "Created" TIMESTAMP,
    "Modified" TIMESTAMP,
    "Importance" VARCHAR,
    "InferenceClassification" VARCHAR,
    "HasAttachment" BOOLEAN,
    "ChangeKey" VARCHAR,
    "Read" BOOLEAN,
    "Draft" BOOLEAN,
    "Flagged" BOOLEAN,
    "ReadReceiptRequested" BOOLEAN,
    "DeliveryReceiptRequested" BOOLEAN,
    "Categories" VARCHAR,
    "Size" BIGINT,
    "ImmutableId" VARCHAR,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("MessageId")
);

CREATE INDEX IF NOT EXISTS "OutlookMessages_PointId_idx" ON "OutlookMessages" ("PointId");
CREATE INDEX IF NOT EXISTS "OutlookMessages_ExternalId_idx" ON "OutlookMessages" ("ExternalId");
CREATE INDEX IF NOT EXISTS "OutlookMessages_FolderId_idx" ON "OutlookMessages" ("FolderId");

CREATE TABLE IF NOT EXISTS "OutlookCalendars" (
    "CalendarId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR NOT NULL,
    "Subject" VARCHAR,
    "FolderId" VARCHAR NOT NULL,
    "Organizer" VARCHAR,
    "Location" VARCHAR,
    "Start" TIMESTAMP,
    "End" TIMESTAMP,
    "PointId" VARCHAR NOT NULL,
    "Importance" VARCHAR,
    "Created" TIMESTAMP,
    "Size" BIGINT,
    "Categories" VARCHAR,
    "ChangeKey" VARCHAR,
    "HasAttachment" BOOLEAN,
    "Reminder" BOOLEAN,
    "Draft" BOOLEAN,
    "Modified" TIMESTAMP,
    "Checksum" VARCHAR NOT NULL,
    "ImmutableId" VARCHAR,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("CalendarId")
);

CREATE INDEX IF NOT EXISTS "OutlookCalendars_PointId_idx" ON "OutlookCalendars" ("PointId");
CREATE INDEX IF NOT EXISTS "OutlookCalendars_ExternalId_idx" ON "OutlookCalendars" ("ExternalId");
CREATE INDEX IF NOT EXISTS "OutlookCalendars_FolderId_idx" ON "OutlookCalendars" ("FolderId");

CREATE TABLE IF NOT EXISTS "OutlookContacts" (
    "ContactId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR NOT NULL,
    "EmailAddress" VARCHAR,
    "DisplayName" VARCHAR,
    "BusinessPhone" VARCHAR,
    "Modified" TIMESTAMP,
    "ChangeKey" VARCHAR,
    "FolderId" VARCHAR NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Created" TIMESTAMP,
    "CellPhone" VARCHAR,
    "CarPhone" VARCHAR,
    "Size" BIGINT,
    "ImmutableId" VARCHAR,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("ContactId")
);

CREATE INDEX IF NOT EXISTS "OutlookContacts_PointId_idx" ON "OutlookContacts" ("PointId");
CREATE INDEX IF NOT EXISTS "OutlookContacts_ExternalId_idx" ON "OutlookContacts" ("ExternalId");
CREATE INDEX IF NOT EXISTS "OutlookContacts_FolderId_idx" ON "OutlookContacts" ("FolderId");

CREATE TABLE IF NOT EXISTS "OutlookAttachments" (
    "AttachmentId" VARCHAR NOT NULL,
    "MessageId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR,
    "Name" VARCHAR,
    "Type" VARCHAR,
    "ContentType" VARCHAR,
    "ContentId" VARCHAR,
    "Inline" BOOLEAN,
    "Size" BIGINT,
    "FileId" VARCHAR NOT NULL,
    "Modified" TIMESTAMP,
    PRIMARY KEY ("AttachmentId")
);

CREATE INDEX IF NOT EXISTS "OutlookAttachments_MessageId_idx" ON "OutlookAttachments" ("MessageId");

CREATE TABLE IF NOT EXISTS "OutlookCalendarAttachments" (
    "AttachmentId" VARCHAR NOT NULL,
    "CalendarId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR,
    "Name" VARCHAR,
    "Type" VARCHAR,
    "ContentType" VARCHAR,
    "ContentId" VARCHAR,
    "Inline" BOOLEAN,
    "Size" BIGINT,
    "Modified" TIMESTAMP,
    "FileId" VARCHAR NOT NULL,
    PRIMARY KEY ("AttachmentId")
);

CREATE INDEX IF NOT EXISTS "OutlookCalendarAttachments_CalendarId_idx" ON "OutlookCalendarAttachments" ("CalendarId");

CREATE TABLE IF NOT EXISTS "OutlookRecipients" (
    "RecipientId" VARCHAR NOT NULL,
    "MessageId" VARCHAR NOT NULL,
    "Type" CHAR(1) NOT NULL,
    "Name" VARCHAR,
    "Address" VARCHAR,
    PRIMARY KEY ("RecipientId")
);

CREATE INDEX IF NOT EXISTS "OutlookRecipients_MessageId_idx" ON "OutlookRecipients" ("MessageId");

CREATE TABLE IF NOT EXISTS "OutlookAttendees" (
    "AttendeeId" VARCHAR NOT NULL,
    "CalendarId" VARCHAR NOT NULL,
    "Type" CHAR(1),
    "Name" VARCHAR,
    "Address" VARCHAR,
    PRIMARY KEY ("AttendeeId")
);

CREATE INDEX IF NOT EXISTS "OutlookAttendees_CalendarId_idx" ON "OutlookAttendees" ("CalendarId");

CREATE TABLE IF NOT EXISTS "OutlookMailBodies" (
    "BodyId" VARCHAR NOT NULL,
    "MessageId" VARCHAR NOT NULL,
    "Part" INTEGER NOT NULL,
    "Body" VARCHAR,
    PRIMARY KEY ("BodyId")
);

CREATE INDEX IF NOT EXISTS "OutlookMailBodies_MessageId_idx" ON "OutlookMailBodies" ("MessageId");

CREATE TABLE IF NOT EXISTS "OutlookCalendarBodies" (
    "BodyId" VARCHAR NOT NULL,
    "CalendarId" VARCHAR NOT NULL,
    "Part" INTEGER NOT NULL,
    "Body" VARCHAR,
    PRIMARY KEY ("BodyId")
);

CREATE INDEX IF NOT EXISTS "OutlookCalendarBodies_CalendarId_idx" ON "OutlookCalendarBodies" ("CalendarId");

CREATE TABLE IF NOT EXISTS "Office365OneNotes" (
    "OneNoteId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR NOT NULL,
    "OwnerId" VARCHAR NOT NULL,
    "ParentId" VARCHAR,
    "DisplayName" VARCHAR,
    "Type" CHAR(1) NOT NULL,
    "PointId" VARCHAR NOT NULL,
    "Checksum" VARCHAR NOT NULL,
    "Status" CHAR(1) NOT NULL,
    PRIMARY KEY ("OneNoteId")
);

CREATE INDEX IF NOT EXISTS "Office365OneNotes_PointId_idx" ON "Office365OneNotes" ("PointId");
CREATE INDEX IF NOT EXISTS "Office365OneNotes_ExternalId_idx" ON "Office365OneNotes" ("ExternalId");

CREATE TABLE IF NOT EXISTS "Office365OneNoteResources" (
    "ResourceId" VARCHAR NOT NULL,
    "OneNoteId" VARCHAR NOT NULL,
    "ExternalId" VARCHAR,
    "Name" VARCHAR,
    PRIMARY KEY ("ResourceId")
);

CREATE INDEX IF NOT EXISTS "Office365OneNoteResources_OneNoteId_idx" ON "Office365OneNoteResources" ("OneNoteId");
