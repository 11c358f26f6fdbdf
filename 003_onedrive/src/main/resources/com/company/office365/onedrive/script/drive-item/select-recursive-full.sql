WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT *
FROM "Office365DriveItems"
WHERE "DriveItemId" IN (SELECT MAX("DriveItemId")
                  FROM "Office365DriveItems"
                  WHERE "PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY "ExternalDriveItemId")
  AND "Status" <> 'D'
ORDER BY "DriveItemId"
