UPDATE "SharePointListContentTypes"
SET "PointId" = :ToPointId
WHERE "ListContentTypeId" IN (SELECT "ListContentTypeId"
                  FROM "SharePointListContentTypes"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
