UPDATE "_Office365DriveItems"
SET "Status" = :Status;
