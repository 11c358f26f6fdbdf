SELECT *
FROM "_Office365Posts"
ORDER BY "PostId"
LIMIT :Limit;
