SELECT *
FROM "_Office365Drives"
ORDER BY "DriveId"
LIMIT :Limit;
