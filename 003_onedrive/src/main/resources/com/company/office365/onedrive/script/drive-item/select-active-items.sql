WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "Office365DriveItems" i
WHERE i."DriveItemId" IN (SELECT MAX(v."DriveItemId")
                    FROM "Office365DriveItems" v
                    WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                    GROUP BY v."ExternalDriveItemId")
  AND i."Status" <> 'D'
  AND i."ParentDriveItemId" = :ParentDriveItemId
ORDER BY i."DriveItemId"
