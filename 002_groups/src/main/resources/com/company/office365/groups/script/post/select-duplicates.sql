SELECT t.*
FROM "Office365Posts" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Posts" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalPostId" = t."ExternalPostId"
               AND n."PostId" > t."PostId")
ORDER BY t."PostId"
LIMIT :Limit;
