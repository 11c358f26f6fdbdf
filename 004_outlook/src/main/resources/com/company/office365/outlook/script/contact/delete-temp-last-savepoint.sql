DELETE
FROM "_OutlookContacts"
WHERE "ContactId" IN (:Ids);
