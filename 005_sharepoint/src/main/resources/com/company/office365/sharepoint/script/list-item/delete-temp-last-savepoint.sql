DELETE
FROM "_SharePointListItems"
WHERE "ListItemId" IN (:Ids);
