UPDATE "SharePointLists"
SET "PointId" = :ToPointId
WHERE "ListId" IN (SELECT "ListId"
                  FROM "SharePointLists"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
