DELETE
FROM "_OutlookCalendars"
WHERE "CalendarId" IN (:Ids);
