WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT i.*
FROM "OutlookMessages" i
WHERE i."MessageId" IN (SELECT MAX(v."MessageId")
                    FROM "OutlookMessages" v
                    WHERE v."PointId" IN (SELECT "Id" FROM "Chain")
                      AND v."FolderId" = :FolderId
                    GROUP BY v."ExternalId")
  AND i."Status" <> 'D'
  AND LOWER(i."Subject") LIKE :Subject
ORDER BY i."Received" DESC, i."MessageId" DESC
LIMIT :Limit;
