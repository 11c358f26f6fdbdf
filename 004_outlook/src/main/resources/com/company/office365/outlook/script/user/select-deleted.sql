SELECT *
FROM "_Office365Users"
ORDER BY "UserId"
LIMIT :Limit;
