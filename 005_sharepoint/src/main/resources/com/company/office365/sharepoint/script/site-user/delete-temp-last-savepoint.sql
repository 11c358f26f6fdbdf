DELETE
FROM "_SharePointSiteUsers"
WHERE "SiteUserId" IN (:Ids);
