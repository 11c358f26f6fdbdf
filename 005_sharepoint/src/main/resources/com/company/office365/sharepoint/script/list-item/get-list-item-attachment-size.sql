SELECT COALESCE(SUM("Size"), 0)
FROM "SharePointListItemAttachments"
WHERE "ListItemId" = :ListItemId;
