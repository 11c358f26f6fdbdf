SELECT *
FROM "_Office365Plans"
WHERE "ExternalPlanId" IN (:ExternalIds);
