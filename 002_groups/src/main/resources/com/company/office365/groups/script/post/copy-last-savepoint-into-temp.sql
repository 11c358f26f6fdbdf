CREATE TEMPORARY TABLE "_Office365Posts" AS
SELECT *
FROM "Office365Posts"
WHERE "PostId" IN (SELECT MAX("PostId")
                  FROM "Office365Posts"
                  WHERE "PointId" IN (:PointIds)
                  GROUP BY "ExternalPostId")
  AND "Status" <> 'D';
