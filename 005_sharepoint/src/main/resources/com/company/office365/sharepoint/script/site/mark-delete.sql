UPDATE "_SharePointSites"
SET "Status" = :Status;
