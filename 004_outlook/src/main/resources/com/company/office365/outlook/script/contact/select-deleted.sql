SELECT *
FROM "_OutlookContacts"
ORDER BY "ContactId"
LIMIT :Limit;
