WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT *
FROM "Office365Groups"
WHERE "GroupId" IN (SELECT MAX("GroupId")
                  FROM "Office365Groups"
                  WHERE "PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY "ExternalGroupId")
  AND "Status" <> 'D'
ORDER BY "GroupId";
