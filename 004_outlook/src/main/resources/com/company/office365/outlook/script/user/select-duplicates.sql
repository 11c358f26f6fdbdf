SELECT t.*
FROM "Office365Users" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Users" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalUserId" = t."ExternalUserId"
               AND n."UserId" > t."UserId")
ORDER BY t."UserId"
LIMIT :Limit;
