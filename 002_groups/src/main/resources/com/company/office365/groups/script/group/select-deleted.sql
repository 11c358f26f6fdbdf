SELECT *
FROM "_Office365Groups"
ORDER BY "GroupId"
LIMIT :Limit;
