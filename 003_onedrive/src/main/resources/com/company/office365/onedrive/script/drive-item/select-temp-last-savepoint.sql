SELECT *
FROM "_Office365DriveItems"
WHERE "ExternalDriveItemId" IN (:ExternalIds);
