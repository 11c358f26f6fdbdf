SELECT t.*
FROM "SharePointListItemDriveItems" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointListItemDriveItems" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalListId" = t."ExternalListId"
               AND n."ExternalListItemId" = t."ExternalListItemId"
               AND n."ListItemDriveItemId" > t."ListItemDriveItemId")
ORDER BY t."ListItemDriveItemId"
LIMIT :Limit;
