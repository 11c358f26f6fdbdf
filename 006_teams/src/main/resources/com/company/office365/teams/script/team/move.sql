UPDATE "Office365Teams"
SET "PointId" = :ToPointId
WHERE "TeamId" IN (SELECT "TeamId"
                  FROM "Office365Teams"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
