SELECT *
FROM "_SharePointListItems"
WHERE "ExternalListItemId" IN (:ExternalIds);
