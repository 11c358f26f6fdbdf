CREATE TEMPORARY TABLE "_Office365ChatMessages" AS
SELECT *
FROM "Office365ChatMessages"
WHERE "ChatMessageId" IN (SELECT MAX("ChatMessageId")
                  FROM "Office365ChatMessages"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalChatMessageId")
  AND "Status" <> 'D';
