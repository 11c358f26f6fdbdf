CREATE TEMPORARY TABLE "_SharePointListColumns" AS
SELECT i.*
FROM "SharePointListColumns" i
WHERE i."ListColumnId" IN (SELECT MAX(v."ListColumnId")
                  FROM "SharePointListColumns" v
                  WHERE v."PointId" IN (:PointIds)
                    AND v."ExternalListId" = :ExternalListId
                  GROUP BY v."ExternalListId", v."ExternalListColumnId")
  AND i."Status" <> 'D';
