SELECT *
FROM "_SharePointLists"
WHERE "ExternalListId" IN (:ExternalIds);
