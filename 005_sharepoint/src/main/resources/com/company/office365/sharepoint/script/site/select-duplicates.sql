SELECT t.*
FROM "SharePointSites" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointSites" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalSiteId" = t."ExternalSiteId"
               AND n."SiteId" > t."SiteId")
ORDER BY t."SiteId"
LIMIT :Limit;
