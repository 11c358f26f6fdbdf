SELECT t.*
FROM "SharePointLists" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointLists" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalListId" = t."ExternalListId"
               AND n."ListId" > t."ListId")
ORDER BY t."ListId"
LIMIT :Limit;
