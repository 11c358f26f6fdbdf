CREATE TEMPORARY TABLE "_SharePointListItems" AS
SELECT i.*
FROM "SharePointListItems" i
WHERE i."ListItemId" IN (SELECT MAX(v."ListItemId")
                  FROM "SharePointListItems" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalListId" = :ExternalListId
                  GROUP BY v."ExternalSiteId", v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D';
