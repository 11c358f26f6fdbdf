WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointListContentTypes" i
WHERE i."ListContentTypeId" IN (SELECT MAX(v."ListContentTypeId")
                  FROM "SharePointListContentTypes" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalListId", v."ExternalContentTypeId")
  AND i."Status" <> 'D'
  AND i."ExternalListId" = :ExternalListId
ORDER BY i."ListContentTypeId"
