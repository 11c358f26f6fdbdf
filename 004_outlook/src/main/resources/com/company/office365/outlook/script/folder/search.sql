SELECT *
FROM "OutlookFolders"
WHERE "FolderId" IN (SELECT MAX("FolderId")
                  FROM "OutlookFolders"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalId")
  AND "Status" <> 'D'
  AND LOWER("DisplayName") LIKE :Name
ORDER BY "FolderId"
LIMIT :Limit;
