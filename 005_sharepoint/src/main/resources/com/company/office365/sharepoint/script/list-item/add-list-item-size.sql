UPDATE "SharePointListItems"
SET "Size" = COALESCE("Size", 0) + :AdditionalSize
WHERE "ListItemId" = :ListItemId;
