SELECT COUNT(*)
FROM "Office365DriveItems" i
WHERE i."DriveItemId" IN (SELECT MAX(v."DriveItemId")
                    FROM "Office365DriveItems" v
                    WHERE v."PointId" IN (:PointId)
                    GROUP BY v."ExternalDriveItemId")
  AND i."Status" <> 'D'
  AND i."ParentDriveItemId" = :ParentDriveItemId;
