UPDATE "OutlookContacts"
SET "PointId" = :ToPointId
WHERE "ContactId" IN (SELECT "ContactId"
                  FROM "OutlookContacts"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
