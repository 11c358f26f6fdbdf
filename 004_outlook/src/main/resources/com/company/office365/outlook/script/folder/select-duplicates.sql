SELECT t.*
FROM "OutlookFolders" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "OutlookFolders" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalId" = t."ExternalId"
               AND n."FolderId" > t."FolderId")
ORDER BY t."FolderId"
LIMIT :Limit;
