UPDATE "Office365Plans"
SET "PointId" = :ToPointId
WHERE "PlanId" IN (SELECT "PlanId"
                  FROM "Office365Plans"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
