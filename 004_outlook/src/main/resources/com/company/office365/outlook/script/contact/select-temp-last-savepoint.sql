SELECT *
FROM "_OutlookContacts"
WHERE "ExternalId" IN (:ExternalIds);
