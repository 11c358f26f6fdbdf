SELECT *
FROM "_SharePointSites"
ORDER BY "SiteId"
LIMIT :Limit;
