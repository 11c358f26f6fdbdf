CREATE TEMPORARY TABLE "_Office365DriveItems" AS
SELECT *
FROM "Office365DriveItems"
WHERE "DriveItemId" IN (SELECT MAX("DriveItemId")
                  FROM "Office365DriveItems"
                  WHERE "PointId" IN (:PointIds)
                    AND "DriveId" IN (:DriveId)
                  GROUP BY "ExternalDriveItemId")
  AND "Status" <> 'D';
