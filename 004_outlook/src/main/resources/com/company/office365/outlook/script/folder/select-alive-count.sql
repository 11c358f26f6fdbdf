SELECT COUNT(*)
FROM "OutlookFolders"
WHERE "FolderId" IN (SELECT MAX("FolderId")
                     FROM "OutlookFolders"
                     WHERE "PointId" IN (:PointIds)
                       AND "UserId" IN (:UserIds)
                     GROUP BY "ExternalId")
  AND "Status" <> 'D';
