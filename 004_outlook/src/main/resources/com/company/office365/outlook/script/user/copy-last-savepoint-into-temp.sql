CREATE TEMPORARY TABLE "_Office365Users" AS
SELECT *
FROM "Office365Users"
WHERE "UserId" IN (SELECT MAX("UserId")
                  FROM "Office365Users"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalUserId")
  AND "Status" <> 'D';
