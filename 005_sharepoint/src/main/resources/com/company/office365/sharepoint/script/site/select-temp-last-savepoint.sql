SELECT *
FROM "_SharePointSites"
WHERE "ExternalSiteId" IN (:ExternalIds);
