SELECT t.*
FROM "Office365Drives" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Drives" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalDriveId" = t."ExternalDriveId"
               AND n."DriveId" > t."DriveId")
ORDER BY t."DriveId"
LIMIT :Limit;
