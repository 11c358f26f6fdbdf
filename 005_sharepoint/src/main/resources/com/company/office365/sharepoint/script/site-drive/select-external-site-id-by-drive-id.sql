SELECT "ExternalSiteId"
FROM "SharePointSiteDrives"
WHERE "DriveId" = :DriveId
   OR "ExternalDriveId" IN (SELECT d."ExternalDriveId"
                            FROM "Office365Drives" d
                            WHERE d."DriveId" = :DriveId)
ORDER BY "SiteDriveId" DESC
LIMIT 1;
