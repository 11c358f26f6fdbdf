SELECT COUNT(DISTINCT i."MessageId") AS "ItemCount",
       COUNT(a."AttachmentId")    AS "AttachmentCount"
FROM "OutlookMessages" i
         LEFT JOIN "OutlookAttachments" a ON a."MessageId" = i."MessageId"
WHERE i."MessageId" IN (SELECT MAX("MessageId")
                    FROM "OutlookMessages"
                    WHERE "PointId" IN (:PointIds)
                    GROUP BY "ExternalId")
  AND i."Status" <> 'D';
