UPDATE "OutlookMessages"
SET "PointId" = :ToPointId
WHERE "MessageId" IN (SELECT "MessageId"
                  FROM "OutlookMessages"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
