UPDATE "Office365Tabs"
SET "PointId" = :ToPointId
WHERE "TabId" IN (SELECT "TabId"
                  FROM "Office365Tabs"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
