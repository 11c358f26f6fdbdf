UPDATE "_Office365Groups"
SET "Status" = :Status;
