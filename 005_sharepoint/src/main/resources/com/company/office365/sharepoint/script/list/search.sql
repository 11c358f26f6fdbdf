SELECT i.*
FROM "SharePointLists" i
WHERE i."ListId" IN (SELECT MAX(v."ListId")
                  FROM "SharePointLists" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalListId")
  AND i."Status" <> 'D'
  AND i."ExternalSiteId" = :ExternalSiteId
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."ListId"
LIMIT :Limit;
