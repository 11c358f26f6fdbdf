SELECT *
FROM "_SharePointListContentTypes"
ORDER BY "ListContentTypeId"
LIMIT :Limit;
