UPDATE "_Office365ChatMessages"
SET "Status" = :Status;
