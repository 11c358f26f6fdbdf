UPDATE "Office365Posts"
SET "PointId" = :ToPointId
WHERE "PostId" IN (SELECT "PostId"
                  FROM "Office365Posts"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
