UPDATE "Office365Groups"
SET "PointId" = :ToPointId
WHERE "GroupId" IN (SELECT "GroupId"
                  FROM "Office365Groups"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
