SELECT i.*
FROM "SharePointListColumns" i
WHERE i."ListColumnId" IN (SELECT MAX(v."ListColumnId")
                  FROM "SharePointListColumns" v
                  WHERE v."PointId" IN (:PointId)
                  GROUP BY v."ExternalListId", v."ExternalListColumnId")
  AND i."Status" <> 'D'
  AND LOWER(i."Name") LIKE :Name
ORDER BY i."ListColumnId"
LIMIT :Limit;
