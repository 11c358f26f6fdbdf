SELECT t.*
FROM "OutlookContacts" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "OutlookContacts" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalId" = t."ExternalId"
               AND n."ContactId" > t."ContactId")
ORDER BY t."ContactId"
LIMIT :Limit;
