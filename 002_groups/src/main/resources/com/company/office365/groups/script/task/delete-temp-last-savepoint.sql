DELETE
FROM "_Office365Tasks"
WHERE "TaskId" IN (:Ids);
