SELECT t.*
FROM "Office365Plans" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Plans" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalPlanId" = t."ExternalPlanId"
               AND n."PlanId" > t."PlanId")
ORDER BY t."PlanId"
LIMIT :Limit;
