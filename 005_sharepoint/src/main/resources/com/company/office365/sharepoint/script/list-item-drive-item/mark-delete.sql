UPDATE "_SharePointListItemDriveItems"
SET "Status" = :Status;
