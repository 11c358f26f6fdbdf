CREATE TEMPORARY TABLE "_SharePointListContentTypes" AS
SELECT i.*
FROM "SharePointListContentTypes" i
WHERE i."ListContentTypeId" IN (SELECT MAX(v."ListContentTypeId")
                  FROM "SharePointListContentTypes" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalListId" = :ExternalListId
                  GROUP BY v."ExternalListId", v."ExternalContentTypeId")
  AND i."Status" <> 'D';
