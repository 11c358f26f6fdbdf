SELECT t.*
FROM "Office365ChatMessages" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365ChatMessages" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalChatMessageId" = t."ExternalChatMessageId"
               AND n."ChatMessageId" > t."ChatMessageId")
ORDER BY t."ChatMessageId"
LIMIT :Limit;
