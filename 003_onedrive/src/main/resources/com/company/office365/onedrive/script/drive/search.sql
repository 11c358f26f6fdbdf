SELECT *
FROM "Office365Drives"
WHERE "DriveId" IN (SELECT MAX("DriveId")
                  FROM "Office365Drives"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalDriveId")
  AND "Status" <> 'D'
  AND LOWER("Name") LIKE :Name
ORDER BY "DriveId"
LIMIT :Limit;
