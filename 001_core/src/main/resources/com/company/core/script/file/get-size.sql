SELECT LENGTH("Content") FROM "%TABLE_NAME%" WHERE "FileId" = :FileId;
