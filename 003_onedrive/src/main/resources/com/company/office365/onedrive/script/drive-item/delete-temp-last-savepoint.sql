DELETE
FROM "_Office365DriveItems"
WHERE "DriveItemId" IN (:Ids);
