DELETE
FROM "_Office365ChatMessages"
WHERE "ChatMessageId" IN (:Ids);
