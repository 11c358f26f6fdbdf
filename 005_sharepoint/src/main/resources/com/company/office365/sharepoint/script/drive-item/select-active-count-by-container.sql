SELECT i."Container" AS "Container", COUNT(*) AS "ItemCount"
FROM "Office365DriveItems" i
WHERE i."DriveItemId" IN (SELECT MAX(v."DriveItemId")
                    FROM "Office365DriveItems" v
                    WHERE v."PointId" IN (:PointId)
                    GROUP BY v."DriveId", v."ExternalDriveItemId")
  AND i."Status" <> 'D'
  AND i."DriveId" IN (SELECT d."DriveId"
                    FROM "Office365Drives" d
                    WHERE d."DriveId" IN (SELECT MAX(e."DriveId")
                                        FROM "Office365Drives" e
                                        WHERE e."PointId" IN (:PointId)
                                        GROUP BY e."ExternalDriveId")
                      AND d."Status" <> 'D')
GROUP BY i."Container";
