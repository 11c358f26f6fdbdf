SELECT t.*
FROM "Office365Tasks" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Tasks" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalTaskId" = t."ExternalTaskId"
               AND n."TaskId" > t."TaskId")
ORDER BY t."TaskId"
LIMIT :Limit;
