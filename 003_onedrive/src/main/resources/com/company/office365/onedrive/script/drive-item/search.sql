SELECT i.*
FROM "Office365DriveItems" i
WHERE i."DriveItemId" IN (SELECT MAX(v."DriveItemId")
                    FROM "Office365DriveItems" v
                    WHERE v."PointId" IN (:PointId)
                      AND v."DriveId" = :DriveId
                    GROUP BY v."ExternalDriveItemId")
  AND i."Status" <> 'D'
  AND i."ParentDriveItemId" = :ParentDriveItemId
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."Container" DESC, i."Name", i."DriveItemId"
LIMIT :Limit;
