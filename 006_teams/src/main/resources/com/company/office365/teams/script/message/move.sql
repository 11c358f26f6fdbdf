UPDATE "Office365ChatMessages"
SET "PointId" = :ToPointId
WHERE "ChatMessageId" IN (SELECT "ChatMessageId"
                  FROM "Office365ChatMessages"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
