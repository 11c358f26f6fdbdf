SELECT *
FROM "_OutlookCalendars"
WHERE "ExternalId" IN (:ExternalIds);
