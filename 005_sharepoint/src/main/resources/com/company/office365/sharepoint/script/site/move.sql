UPDATE "SharePointSites"
SET "PointId" = :ToPointId
WHERE "SiteId" IN (SELECT "SiteId"
                  FROM "SharePointSites"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
