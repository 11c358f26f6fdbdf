SELECT *
FROM "Office365Plans"
WHERE "PlanId" IN (SELECT MAX("PlanId")
                  FROM "Office365Plans"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalPlanId")
  AND "Status" <> 'D'
  AND LOWER("Title") LIKE :Name
ORDER BY "PlanId"
LIMIT :Limit;
