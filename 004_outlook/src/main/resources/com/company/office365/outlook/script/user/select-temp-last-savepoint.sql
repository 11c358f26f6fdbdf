SELECT *
FROM "_Office365Users"
WHERE "ExternalUserId" IN (:ExternalIds);
