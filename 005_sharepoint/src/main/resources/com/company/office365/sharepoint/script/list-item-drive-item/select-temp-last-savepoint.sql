SELECT *
FROM "_SharePointListItemDriveItems"
WHERE "ExternalListItemId" IN (:ExternalIds);
