DELETE
FROM "_SharePointLists"
WHERE "ListId" IN (:Ids);
