SELECT *
FROM "_Office365Drives"
WHERE "ExternalDriveId" IN (:ExternalIds);
