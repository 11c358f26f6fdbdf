UPDATE "Office365DriveItems"
SET "PointId" = :ToPointId
WHERE "DriveItemId" IN (SELECT "DriveItemId"
                  FROM "Office365DriveItems"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
