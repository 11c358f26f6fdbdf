WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT *
FROM "Office365Posts"
WHERE "PostId" IN (SELECT MAX("PostId")
                  FROM "Office365Posts"
                  WHERE "PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY "ExternalPostId")
  AND "Status" <> 'D'
ORDER BY "PostId";
