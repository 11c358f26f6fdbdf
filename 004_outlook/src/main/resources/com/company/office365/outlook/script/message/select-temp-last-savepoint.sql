SELECT *
FROM "_OutlookMessages"
WHERE "ExternalId" IN (:ExternalIds);
