SELECT *
FROM "SharePointListItemFields"
WHERE "ListItemId" = :ListItemId
ORDER BY "ListItemFieldId"
