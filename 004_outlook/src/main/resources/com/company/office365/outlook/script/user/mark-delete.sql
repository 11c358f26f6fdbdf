UPDATE "_Office365Users"
SET "Status" = :Status;
