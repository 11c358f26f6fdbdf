DELETE
FROM "_OutlookMessages"
WHERE "MessageId" IN (:Ids);
