UPDATE "_SharePointListColumns"
SET "Status" = :Status;
