SELECT *
FROM "_Office365ChatMessages"
ORDER BY "ChatMessageId"
LIMIT :Limit;
