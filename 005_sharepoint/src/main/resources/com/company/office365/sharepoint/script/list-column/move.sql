UPDATE "SharePointListColumns"
SET "PointId" = :ToPointId
WHERE "ListColumnId" IN (SELECT "ListColumnId"
                  FROM "SharePointListColumns"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
