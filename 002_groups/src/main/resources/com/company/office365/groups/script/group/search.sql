SELECT *
FROM "Office365Groups"
WHERE "GroupId" IN (SELECT MAX("GroupId")
                  FROM "Office365Groups"
                  WHERE "PointId" IN (:PointId)
                  GROUP BY "ExternalGroupId")
  AND "Status" <> 'D'
  AND LOWER("DisplayName") LIKE :Name
ORDER BY "GroupId"
LIMIT :Limit;
