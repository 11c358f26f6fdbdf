SELECT *
FROM "_SharePointLists"
ORDER BY "ListId"
LIMIT :Limit;
