UPDATE "_Office365Drives"
SET "Status" = :Status;
