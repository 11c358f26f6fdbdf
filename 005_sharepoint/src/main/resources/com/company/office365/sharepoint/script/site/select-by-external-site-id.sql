WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointSites" i
WHERE i."SiteId" IN (SELECT MAX(v."SiteId")
                  FROM "SharePointSites" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalSiteId")
  AND i."Status" <> 'D'
  AND i."ExternalSiteId" = :ExternalSiteId
ORDER BY i."SiteId"
