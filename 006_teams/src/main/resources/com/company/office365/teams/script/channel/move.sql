UPDATE "Office365Channels"
SET "PointId" = :ToPointId
WHERE "ChannelId" IN (SELECT "ChannelId"
                  FROM "Office365Channels"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
