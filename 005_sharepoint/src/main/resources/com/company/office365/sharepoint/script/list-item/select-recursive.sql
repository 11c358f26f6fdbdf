WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointListItems" i
WHERE i."ListItemId" IN (SELECT MAX(v."ListItemId")
                  FROM "SharePointListItems" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalSiteId", v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D'
  AND i."ExternalListId" = :ExternalListId
ORDER BY i."ListItemId"
