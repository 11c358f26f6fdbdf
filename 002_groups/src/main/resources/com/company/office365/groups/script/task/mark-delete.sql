UPDATE "_Office365Tasks"
SET "Status" = :Status;
