SELECT *
FROM "_SharePointListItemDriveItems"
ORDER BY "ListItemDriveItemId"
LIMIT :Limit;
