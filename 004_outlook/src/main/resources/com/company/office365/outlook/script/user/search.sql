SELECT *
FROM "Office365Users"
WHERE "UserId" IN (SELECT MAX("UserId")
                  FROM "Office365Users"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalUserId")
  AND "Status" <> 'D'
  AND LOWER("DisplayName") LIKE :Name
ORDER BY "UserId"
LIMIT :Limit;
