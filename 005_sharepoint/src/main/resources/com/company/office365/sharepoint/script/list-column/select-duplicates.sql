SELECT t.*
FROM "SharePointListColumns" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointListColumns" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalListId" = t."ExternalListId"
               AND n."ExternalListColumnId" = t."ExternalListColumnId"
               AND n."ListColumnId" > t."ListColumnId")
ORDER BY t."ListColumnId"
LIMIT :Limit;
