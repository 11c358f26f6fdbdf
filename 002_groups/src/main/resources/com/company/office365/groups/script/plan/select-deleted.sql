SELECT *
FROM "_Office365Plans"
ORDER BY "PlanId"
LIMIT :Limit;
