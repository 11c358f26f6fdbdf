SELECT t.*
FROM "Office365Groups" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Groups" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalGroupId" = t."ExternalGroupId"
               AND n."GroupId" > t."GroupId")
ORDER BY t."GroupId"
LIMIT :Limit;
