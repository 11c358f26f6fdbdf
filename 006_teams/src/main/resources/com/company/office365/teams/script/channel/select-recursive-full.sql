WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT *
FROM "Office365Channels"
WHERE "ChannelId" IN (SELECT MAX("ChannelId")
                  FROM "Office365Channels"
                  WHERE "PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY "ExternalChannelId")
  AND "Status" <> 'D'
ORDER BY "ChannelId"
