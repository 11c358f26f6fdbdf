SELECT t.*
FROM "Office365DriveItems" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365DriveItems" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalDriveItemId" = t."ExternalDriveItemId"
               AND n."DriveItemId" > t."DriveItemId")
ORDER BY t."DriveItemId"
LIMIT :Limit;
