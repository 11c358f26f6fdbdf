UPDATE "_SharePointLists"
SET "Status" = :Status;
