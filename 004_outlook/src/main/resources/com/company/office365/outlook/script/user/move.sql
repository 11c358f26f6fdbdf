UPDATE "Office365Users"
SET "PointId" = :ToPointId
WHERE "UserId" IN (SELECT "UserId"
                  FROM "Office365Users"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
