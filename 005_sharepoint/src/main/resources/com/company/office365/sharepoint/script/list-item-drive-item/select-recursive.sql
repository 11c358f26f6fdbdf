WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointListItemDriveItems" i
WHERE i."ListItemDriveItemId" IN (SELECT MAX(v."ListItemDriveItemId")
                  FROM "SharePointListItemDriveItems" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D'
  AND i."ExternalListId" = :ExternalListId
ORDER BY i."ListItemDriveItemId"
