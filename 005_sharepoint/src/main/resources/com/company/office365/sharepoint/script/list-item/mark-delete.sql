UPDATE "_SharePointListItems"
SET "Status" = :Status;
