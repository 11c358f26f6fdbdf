UPDATE "OutlookCalendars"
SET "PointId" = :ToPointId
WHERE "CalendarId" IN (SELECT "CalendarId"
                  FROM "OutlookCalendars"
                  WHERE "PointId" = :FromPointId
                  LIMIT :Limit);
