SELECT i.*
FROM "SharePointListItemDriveItems" i
WHERE i."ListItemDriveItemId" IN (SELECT MAX(v."ListItemDriveItemId")
                  FROM "SharePointListItemDriveItems" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D'
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."ListItemDriveItemId"
LIMIT :Limit;
