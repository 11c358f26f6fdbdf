CREATE TEMPORARY TABLE "_OutlookMessages" AS
SELECT *
FROM "OutlookMessages"
WHERE "MessageId" IN (SELECT MAX("MessageId")
                  FROM "OutlookMessages"
                  WHERE "PointId" IN (:PointIds)
          AND "FolderId" IN (:FolderId)
                  GROUP BY "ExternalId")
  AND "Status" <> 'D';
