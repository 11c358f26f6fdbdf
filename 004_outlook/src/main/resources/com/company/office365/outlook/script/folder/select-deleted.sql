SELECT *
FROM "_OutlookFolders"
ORDER BY "FolderId"
LIMIT :Limit;
