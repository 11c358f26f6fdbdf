SELECT COUNT(*)
FROM "SharePointLists" i
WHERE i."ListId" IN (SELECT MAX(v."ListId")
                  FROM "SharePointLists" v
                  WHERE v."PointId" IN (:PointIds)
                  GROUP BY v."ExternalListId")
  AND i."Status" <> 'D'
  AND i."ExternalSiteId" = :ExternalSiteId
  AND COALESCE(i."ExternalDriveId", '') = ''
  AND COALESCE(i."ListInfo", '') NOT LIKE '%"template":"documentLibrary"%';
