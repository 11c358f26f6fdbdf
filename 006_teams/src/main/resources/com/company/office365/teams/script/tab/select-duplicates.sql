SELECT t.*
FROM "Office365Tabs" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Tabs" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalTabId" = t."ExternalTabId"
               AND n."TabId" > t."TabId")
ORDER BY t."TabId"
LIMIT :Limit;
