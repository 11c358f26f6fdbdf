CREATE TEMPORARY TABLE "_SharePointLists" AS
SELECT i.*
FROM "SharePointLists" i
WHERE i."ListId" IN (SELECT MAX(v."ListId")
                  FROM "SharePointLists" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalSiteId" = :ExternalSiteId
                  GROUP BY v."ExternalListId")
  AND i."Status" <> 'D';
