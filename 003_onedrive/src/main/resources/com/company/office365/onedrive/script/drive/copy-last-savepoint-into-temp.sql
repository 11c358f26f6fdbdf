CREATE TEMPORARY TABLE "_Office365Drives" AS
SELECT *
FROM "Office365Drives"
WHERE "DriveId" IN (SELECT MAX("DriveId")
                  FROM "Office365Drives"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalDriveId")
  AND "Status" <> 'D';
