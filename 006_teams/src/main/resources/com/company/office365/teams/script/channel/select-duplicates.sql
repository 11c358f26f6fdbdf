SELECT t.*
FROM "Office365Channels" t
WHERE t."PointId" = :PointId
  AND EXISTS(SELECT 1
             FROM "Office365Channels" n
             WHERE n."PointId" IN (:PointIds)
               AND n."ExternalChannelId" = t."ExternalChannelId"
               AND n."ChannelId" > t."ChannelId")
ORDER BY t."ChannelId"
LIMIT :Limit;
