WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointListColumns" i
WHERE i."ListColumnId" IN (SELECT MAX(v."ListColumnId")
                  FROM "SharePointListColumns" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalListId", v."ExternalListColumnId")
  AND i."Status" <> 'D'
ORDER BY i."ListColumnId"
