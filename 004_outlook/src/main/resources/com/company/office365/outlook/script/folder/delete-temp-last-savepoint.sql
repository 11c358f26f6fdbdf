DELETE
FROM "_OutlookFolders"
WHERE "FolderId" IN (:Ids);
