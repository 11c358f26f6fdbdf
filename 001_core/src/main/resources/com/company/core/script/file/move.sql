WITH "Moved" AS (
    DELETE FROM "%FROM_TABLE_NAME%" WHERE "FileId" IN (:FileId) RETURNING "FileId", "Content"
)
INSERT INTO "%TO_TABLE_NAME%" ("FileId", "Content") SELECT "FileId", "Content" FROM "Moved";
