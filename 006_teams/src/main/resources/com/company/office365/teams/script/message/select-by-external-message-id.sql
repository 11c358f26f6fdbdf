WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT m.*
FROM "Office365ChatMessages" m
WHERE m."ChatMessageId" IN (SELECT MAX(v."ChatMessageId")
                    FROM "Office365ChatMessages" v
                    WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                      AND v."ExternalChatMessageId" = :ExternalChatMessageId
                    GROUP BY v."ExternalChatMessageId")
  AND m."Status" <> 'D'
ORDER BY m."ChatMessageId" DESC
