WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "SharePointSiteUsers" i
WHERE i."SiteUserId" IN (SELECT MAX(v."SiteUserId")
                  FROM "SharePointSiteUsers" v
                  WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY v."ExternalSiteId", v."ExternalSiteUserId")
  AND i."Status" <> 'D'
ORDER BY i."SiteUserId"
