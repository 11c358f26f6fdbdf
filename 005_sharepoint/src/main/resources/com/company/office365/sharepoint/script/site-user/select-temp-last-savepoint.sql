SELECT *
FROM "_SharePointSiteUsers"
WHERE "ExternalSiteUserId" IN (:ExternalIds);
