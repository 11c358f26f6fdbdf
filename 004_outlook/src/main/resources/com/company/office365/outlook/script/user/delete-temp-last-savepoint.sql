DELETE
FROM "_Office365Users"
WHERE "UserId" IN (:Ids);
