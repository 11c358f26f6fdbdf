DELETE
FROM "_SharePointListItemDriveItems"
WHERE "ListItemDriveItemId" IN (:Ids);
