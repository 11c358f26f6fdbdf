SELECT *
FROM "_OutlookFolders"
WHERE "ExternalId" IN (:ExternalIds);
