SELECT *
FROM "_Office365ChatMessages"
WHERE "ExternalChatMessageId" IN (:ExternalIds);
