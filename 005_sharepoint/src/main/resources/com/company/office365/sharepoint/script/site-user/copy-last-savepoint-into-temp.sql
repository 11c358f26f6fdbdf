CREATE TEMPORARY TABLE "_SharePointSiteUsers" AS
SELECT i.*
FROM "SharePointSiteUsers" i
WHERE i."SiteUserId" IN (SELECT MAX(v."SiteUserId")
                  FROM "SharePointSiteUsers" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalSiteId" = :ExternalSiteId
                  GROUP BY v."ExternalSiteId", v."ExternalSiteUserId")
  AND i."Status" <> 'D';
