SELECT *
FROM "_Office365DriveItems"
ORDER BY "DriveItemId"
LIMIT :Limit;
