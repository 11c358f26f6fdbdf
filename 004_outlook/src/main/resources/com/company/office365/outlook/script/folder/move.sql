UPDATE "OutlookFolders"
SET "PointId" = :ToPointId
WHERE "FolderId" IN (SELECT "FolderId"
                  FROM "OutlookFolders"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
