CREATE TEMPORARY TABLE "_OutlookFolders" AS
SELECT *
FROM "OutlookFolders"
WHERE "FolderId" IN (SELECT MAX("FolderId")
                  FROM "OutlookFolders"
                  WHERE "PointId" IN (:PointIds)
          AND "Type" IN (:Type)
                  GROUP BY "ExternalId")
  AND "Status" <> 'D';
