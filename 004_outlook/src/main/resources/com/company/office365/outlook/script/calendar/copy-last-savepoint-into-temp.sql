CREATE TEMPORARY TABLE "_OutlookCalendars" AS
SELECT *
FROM "OutlookCalendars"
WHERE "CalendarId" IN (SELECT MAX("CalendarId")
                  FROM "OutlookCalendars"
                  WHERE "PointId" IN (:PointIds)
          AND "FolderId" IN (:FolderId)
                  GROUP BY "ExternalId")
  AND "Status" <> 'D';
