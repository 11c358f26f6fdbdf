SELECT i.*
FROM "SharePointListContentTypes" i
WHERE i."ListContentTypeId" IN (SELECT MAX(v."ListContentTypeId")
                  FROM "SharePointListContentTypes" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalListId", v."ExternalContentTypeId")
  AND i."Status" <> 'D'
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."ListContentTypeId"
LIMIT :Limit;
