DELETE
FROM "_SharePointSites"
WHERE "SiteId" IN (:Ids);
