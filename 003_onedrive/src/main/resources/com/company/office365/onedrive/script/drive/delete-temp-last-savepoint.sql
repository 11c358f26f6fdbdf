DELETE
FROM "_Office365Drives"
WHERE "DriveId" IN (:Ids);
