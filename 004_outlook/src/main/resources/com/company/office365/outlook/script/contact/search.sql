SELECT *
FROM "OutlookContacts"
WHERE "ContactId" IN (SELECT MAX("ContactId")
                  FROM "OutlookContacts"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalId")
  AND "Status" <> 'D'
  AND LOWER("DisplayName") LIKE :Name
ORDER BY "ContactId"
LIMIT :Limit;
