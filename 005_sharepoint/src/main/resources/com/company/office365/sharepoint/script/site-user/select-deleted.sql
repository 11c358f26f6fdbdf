SELECT *
FROM "_SharePointSiteUsers"
ORDER BY "SiteUserId"
LIMIT :Limit;
