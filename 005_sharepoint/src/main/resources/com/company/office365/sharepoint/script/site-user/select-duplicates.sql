SELECT t.*
FROM "SharePointSiteUsers" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointSiteUsers" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalSiteId" = t."ExternalSiteId"
               AND n."ExternalSiteUserId" = t."ExternalSiteUserId"
               AND n."SiteUserId" > t."SiteUserId")
ORDER BY t."SiteUserId"
LIMIT :Limit;
