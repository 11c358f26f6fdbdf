SELECT *
FROM "_SharePointListContentTypes"
WHERE "ExternalContentTypeId" IN (:ExternalIds);
