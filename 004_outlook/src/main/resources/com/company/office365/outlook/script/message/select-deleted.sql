SELECT *
FROM "_OutlookMessages"
ORDER BY "MessageId"
LIMIT :Limit;
