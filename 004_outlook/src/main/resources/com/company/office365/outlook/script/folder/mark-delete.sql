UPDATE "_OutlookFolders"
SET "Status" = :Status;
