UPDATE "SharePointListItems"
SET "PointId" = :ToPointId
WHERE "ListItemId" IN (SELECT "ListItemId"
                  FROM "SharePointListItems"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
