SELECT *
FROM "_Office365Tasks"
ORDER BY "TaskId"
LIMIT :Limit;
