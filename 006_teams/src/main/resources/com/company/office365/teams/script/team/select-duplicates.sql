SELECT t.*
FROM "Office365Teams" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Teams" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalTeamId" = t."ExternalTeamId"
               AND n."TeamId" > t."TeamId")
ORDER BY t."TeamId"
LIMIT :Limit;
