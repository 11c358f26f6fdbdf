UPDATE "SharePointSiteUsers"
SET "PointId" = :ToPointId
WHERE "SiteUserId" IN (SELECT "SiteUserId"
                  FROM "SharePointSiteUsers"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
