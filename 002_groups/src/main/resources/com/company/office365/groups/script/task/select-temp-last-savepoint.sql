SELECT *
FROM "_Office365Tasks"
WHERE "ExternalTaskId" IN (:ExternalIds);
