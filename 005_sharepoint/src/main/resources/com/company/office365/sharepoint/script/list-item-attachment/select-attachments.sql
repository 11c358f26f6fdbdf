SELECT *
FROM "SharePointListItemAttachments"
WHERE "ListItemId" = :ListItemId
ORDER BY "ListItemAttachmentId"
