SELECT i.*
FROM "SharePointSites" i
WHERE i."SiteId" IN (SELECT MAX(v."SiteId")
                  FROM "SharePointSites" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalSiteId")
  AND i."Status" <> 'D'
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."SiteId"
LIMIT :Limit;
