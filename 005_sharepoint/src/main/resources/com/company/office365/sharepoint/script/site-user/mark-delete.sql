UPDATE "_SharePointSiteUsers"
SET "Status" = :Status;
