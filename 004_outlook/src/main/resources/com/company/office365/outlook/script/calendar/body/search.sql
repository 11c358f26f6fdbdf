WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "OutlookCalendars" i
WHERE i."CalendarId" IN (SELECT MAX(v."CalendarId")
                    FROM "OutlookCalendars" v
                    WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                      AND v."FolderId" = :FolderId
                    GROUP BY v."ExternalId")
  AND i."Status" <> 'D'
  AND EXISTS(SELECT 1 FROM "OutlookCalendarBodies" b WHERE b."CalendarId" = i."CalendarId" AND LOWER(b."Body") LIKE :Body)
ORDER BY i."Start" DESC, i."CalendarId" DESC
LIMIT :Limit;
