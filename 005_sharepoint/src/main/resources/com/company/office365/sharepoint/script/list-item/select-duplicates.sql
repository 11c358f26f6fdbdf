SELECT t.*
FROM "SharePointListItems" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointListItems" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalSiteId" = t."ExternalSiteId"
               AND n."ExternalListId" = t."ExternalListId"
               AND n."ExternalListItemId" = t."ExternalListItemId"
               AND n."ListItemId" > t."ListItemId")
ORDER BY t."ListItemId"
LIMIT :Limit;
