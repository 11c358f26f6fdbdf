UPDATE "Office365Drives"
SET "PointId" = :ToPointId
WHERE "DriveId" IN (SELECT "DriveId"
                  FROM "Office365Drives"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
