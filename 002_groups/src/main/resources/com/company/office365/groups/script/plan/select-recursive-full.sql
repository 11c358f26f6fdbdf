WITH RECURSIVE "Chain" ("Id", "Parent") AS (
    SELECT "PointId", "ParentId" FROM "Points" WHERE "PointId" = :PointId
    UNION ALL
    SELECT p."PointId", p."ParentId" FROM "Points" p JOIN "Chain" c ON p."PointId" = c."Parent"
)
SELECT *
FROM "Office365Plans"
WHERE "PlanId" IN (SELECT MAX("PlanId")
                  FROM "Office365Plans"
                  WHERE "PointId" IN (SELECT "Id" FROM "Chain")
                  GROUP BY "ExternalPlanId")
  AND "Status" <> 'D'
ORDER BY "PlanId";
