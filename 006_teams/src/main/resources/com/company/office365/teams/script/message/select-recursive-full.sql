WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT *
FROM "Office365ChatMessages"
WHERE "ChatMessageId" IN (SELECT MAX("ChatMessageId")
                  FROM "Office365ChatMessages"
                  WHERE "PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY "ExternalChatMessageId")
  AND "Status" <> 'D'
ORDER BY "ChatMessageId"
