DELETE
FROM "_SharePointListContentTypes"
WHERE "ListContentTypeId" IN (:Ids);
