SELECT i.*
FROM "SharePointListItems" i
WHERE i."ListItemId" IN (SELECT MAX(v."ListItemId")
                  FROM "SharePointListItems" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalSiteId", v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D'
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."ListItemId"
LIMIT :Limit;
