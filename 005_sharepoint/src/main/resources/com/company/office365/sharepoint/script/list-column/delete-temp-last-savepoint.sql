DELETE
FROM "_SharePointListColumns"
WHERE "ListColumnId" IN (:Ids);
