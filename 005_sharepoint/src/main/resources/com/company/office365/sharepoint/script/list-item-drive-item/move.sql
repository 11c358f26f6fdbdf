UPDATE "SharePointListItemDriveItems"
SET "PointId" = :ToPointId
WHERE "ListItemDriveItemId" IN (SELECT "ListItemDriveItemId"
                  FROM "SharePointListItemDriveItems"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
