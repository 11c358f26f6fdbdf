SELECT i.*
FROM "SharePointSiteUsers" i
WHERE i."SiteUserId" IN (SELECT MAX(v."SiteUserId")
                  FROM "SharePointSiteUsers" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalSiteId", v."ExternalSiteUserId")
  AND i."Status" <> 'D'
  AND LOWER(i."Title") LIKE :Name
ORDER BY i."SiteUserId"
LIMIT :Limit;
