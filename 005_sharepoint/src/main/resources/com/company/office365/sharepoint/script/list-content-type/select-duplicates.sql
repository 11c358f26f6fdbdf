SELECT t.*
FROM "SharePointListContentTypes" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "SharePointListContentTypes" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalListId" = t."ExternalListId"
               AND n."ExternalContentTypeId" = t."ExternalContentTypeId"
               AND n."ListContentTypeId" > t."ListContentTypeId")
ORDER BY t."ListContentTypeId"
LIMIT :Limit;
