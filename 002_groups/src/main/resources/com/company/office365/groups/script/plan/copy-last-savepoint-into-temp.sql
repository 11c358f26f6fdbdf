CREATE TEMPORARY TABLE "_Office365Plans" AS
SELECT *
FROM "Office365Plans"
WHERE "PlanId" IN (SELECT MAX("PlanId")
                  FROM "Office365Plans"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalPlanId")
  AND "Status" <> 'D';
