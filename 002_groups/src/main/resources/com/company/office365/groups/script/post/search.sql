SELECT *
FROM "Office365Posts"
WHERE "PostId" IN (SELECT MAX("PostId")
                  FROM "Office365Posts"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalPostId")
  AND "Status" <> 'D'
  AND LOWER("Subject") LIKE :Name
ORDER BY "PostId"
LIMIT :Limit;
