SELECT *
FROM "_SharePointListItems"
ORDER BY "ListItemId"
LIMIT :Limit;
