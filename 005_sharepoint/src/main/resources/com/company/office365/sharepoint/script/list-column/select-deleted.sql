SELECT *
FROM "_SharePointListColumns"
ORDER BY "ListColumnId"
LIMIT :Limit;
