DELETE
FROM "_Office365Posts"
WHERE "PostId" IN (:Ids);
