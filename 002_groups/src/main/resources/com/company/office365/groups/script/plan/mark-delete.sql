UPDATE "_Office365Plans"
SET "Status" = :Status;
