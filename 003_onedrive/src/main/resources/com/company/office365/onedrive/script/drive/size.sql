SELECT COALESCE(SUM("Size"), 0)
FROM "Office365DriveItems"
WHERE "DriveItemId" IN (SELECT MAX("DriveItemId")
                  FROM "Office365DriveItems"
                  WHERE "PointId" IN (:points)
                    AND "DriveId" = :id
                  GROUP BY "ExternalDriveItemId")
  AND "Status" <> 'D'
  AND "Container" = FALSE;
