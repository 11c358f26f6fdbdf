WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "OutlookContacts" i
WHERE i."ContactId" IN (SELECT MAX(v."ContactId")
                    FROM "OutlookContacts" v
                    WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                    GROUP BY v."ExternalId")
  AND i."Status" <> 'D'
  AND LOWER(i."EmailAddress") LIKE :EmailAddress
ORDER BY i."DisplayName", i."ContactId"
LIMIT :Limit;
