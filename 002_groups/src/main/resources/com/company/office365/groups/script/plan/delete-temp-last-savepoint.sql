DELETE
FROM "_Office365Plans"
WHERE "PlanId" IN (:Ids);
