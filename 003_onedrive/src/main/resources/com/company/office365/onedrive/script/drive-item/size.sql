WITH RECURSIVE "Latest" AS (
    SELECT i."DriveItemId", i."ParentDriveItemId", i."Container", i."Size"
    FROM "Office365DriveItems" i
    WHERE i."DriveItemId" IN (SELECT MAX(v."DriveItemId")
                        FROM "Office365DriveItems" v
                        WHERE v."PointId" IN (:points)
                        GROUP BY v."ExternalDriveItemId")
      AND i."Status" <> 'D'
), "Tree" AS (
    SELECT l."DriveItemId", l."Container", l."Size" FROM "Latest" l WHERE l."ParentDriveItemId" = :id
    UNION ALL
    SELECT l."DriveItemId", l."Container", l."Size" FROM "Latest" l JOIN "Tree" t ON l."ParentDriveItemId" = t."DriveItemId"
)
SELECT COALESCE(SUM("Size"), 0)
FROM "Tree"
WHERE "Container" = FALSE;
