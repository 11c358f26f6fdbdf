UPDATE "_Office365Posts"
SET "Status" = :Status;
