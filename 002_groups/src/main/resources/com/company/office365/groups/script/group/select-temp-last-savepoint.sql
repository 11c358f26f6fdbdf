SELECT *
FROM "_Office365Groups"
WHERE "ExternalGroupId" IN (:ExternalIds);
