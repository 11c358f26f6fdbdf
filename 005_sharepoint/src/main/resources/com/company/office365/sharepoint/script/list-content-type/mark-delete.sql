UPDATE "_SharePointListContentTypes"
SET "Status" = :Status;
