SELECT *
FROM "SharePointListItemFields"
WHERE "ListItemId" IN (:ListItemIds)
ORDER BY "ListItemId", "ListItemFieldId";
