SELECT *
FROM "_OutlookCalendars"
ORDER BY "CalendarId"
LIMIT :Limit;
