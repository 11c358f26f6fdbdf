CREATE TEMPORARY TABLE "_SharePointListItemDriveItems" AS
SELECT i.*
FROM "SharePointListItemDriveItems" i
WHERE i."ListItemDriveItemId" IN (SELECT MAX(v."ListItemDriveItemId")
                  FROM "SharePointListItemDriveItems" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalListId" = :ExternalListId
                  GROUP BY v."ExternalListId", v."ExternalListItemId")
  AND i."Status" <> 'D';
