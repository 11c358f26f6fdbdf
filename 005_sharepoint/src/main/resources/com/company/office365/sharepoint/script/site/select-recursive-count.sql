SELECT COUNT(*)
FROM "SharePointSites" i
WHERE i."SiteId" IN (SELECT MAX(v."SiteId")
                  FROM "SharePointSites" v
                  WHERE v."PointId" IN (:PointIds)
                  GROUP BY v."ExternalSiteId")
  AND i."Status" <> 'D'
  AND i."ExternalParentSiteId" = :ExternalParentSiteId;
