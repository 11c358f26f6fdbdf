CREATE TEMPORARY TABLE "_Office365Tasks" AS
SELECT *
FROM "Office365Tasks"
WHERE "TaskId" IN (SELECT MAX("TaskId")
                  FROM "Office365Tasks"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalTaskId")
  AND "Status" <> 'D';
