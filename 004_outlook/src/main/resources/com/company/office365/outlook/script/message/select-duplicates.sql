SELECT t.*
FROM "OutlookMessages" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "OutlookMessages" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalId" = t."ExternalId"
               AND n."MessageId" > t."MessageId")
ORDER BY t."MessageId"
LIMIT :Limit;
