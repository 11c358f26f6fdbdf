SELECT COALESCE(SUM(i."Size"), 0)
FROM "SharePointListItems" i
WHERE i."ListItemId" IN (SELECT MAX(v."ListItemId")
                  FROM "SharePointListItems" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalListId" = :ExternalListId
                  GROUP BY v."ExternalSiteId", v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D';
