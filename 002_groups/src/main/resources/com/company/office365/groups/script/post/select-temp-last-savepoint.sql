SELECT *
FROM "_Office365Posts"
WHERE "ExternalPostId" IN (:ExternalIds);
