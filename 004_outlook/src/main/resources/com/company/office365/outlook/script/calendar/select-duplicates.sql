SELECT t.*
FROM "OutlookCalendars" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "OutlookCalendars" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalId" = t."ExternalId"
               AND n."CalendarId" > t."CalendarId")
ORDER BY t."CalendarId"
LIMIT :Limit;
