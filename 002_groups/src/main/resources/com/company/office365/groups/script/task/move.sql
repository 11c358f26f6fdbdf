UPDATE "Office365Tasks"
SET "PointId" = :ToPointId
WHERE "TaskId" IN (SELECT "TaskId"
                  FROM "Office365Tasks"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
