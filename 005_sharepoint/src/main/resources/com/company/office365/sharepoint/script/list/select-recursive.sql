WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointLists" i
WHERE i."ListId" IN (SELECT MAX(v."ListId")
                  FROM "SharePointLists" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalListId")
  AND i."Status" <> 'D'
  AND i."ExternalSiteId" = :ExternalSiteId
ORDER BY i."ListId"
