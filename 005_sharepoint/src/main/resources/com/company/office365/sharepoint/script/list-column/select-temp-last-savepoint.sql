SELECT *
FROM "_SharePointListColumns"
WHERE "ExternalListColumnId" IN (:ExternalIds);
