CREATE TEMPORARY TABLE "_OutlookContacts" AS
SELECT *
FROM "OutlookContacts"
WHERE "ContactId" IN (SELECT MAX("ContactId")
                  FROM "OutlookContacts"
                  WHERE "PointId" IN (:PointIds)
          AND "FolderId" IN (:FolderId)
                  GROUP BY "ExternalId")
  AND "Status" <> 'D';
