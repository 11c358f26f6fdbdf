SELECT *
FROM "Office365Tasks"
WHERE "TaskId" IN (SELECT MAX("TaskId")
                  FROM "Office365Tasks"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalTaskId")
  AND "Status" <> 'D'
  AND LOWER("Title") LIKE :Name
ORDER BY "TaskId"
LIMIT :Limit;
