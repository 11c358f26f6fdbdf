SELECT COUNT(DISTINCT i."CalendarId") AS "ItemCount",
       COUNT(a."AttachmentId")    AS "AttachmentCount"
FROM "OutlookCalendars" i
         LEFT JOIN "OutlookCalendarAttachments" a ON a."CalendarId" = i."CalendarId"
WHERE i."CalendarId" IN (SELECT MAX("CalendarId")
                    FROM "OutlookCalendars"
                    WHERE "PointId" IN (:PointIds)
                    GROUP BY "ExternalId")
  AND i."Status" <> 'D';
