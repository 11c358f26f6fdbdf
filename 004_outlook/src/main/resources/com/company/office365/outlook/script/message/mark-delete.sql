UPDATE "_OutlookMessages"
SET "Status" = :Status;
