DELETE
FROM "_Office365Groups"
WHERE "GroupId" IN (:Ids);
