CREATE TEMPORARY TABLE "_Office365Groups" AS
SELECT *
FROM "Office365Groups"
WHERE "GroupId" IN (SELECT MAX("GroupId")
                  FROM "Office365Groups"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalGroupId")
  AND "Status" <> 'D';
