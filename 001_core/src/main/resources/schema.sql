-- Core tables (001_core), created by the repository provider on PostgreSQL and SQLite.

CREATE TABLE IF NOT EXISTS "Objects" (
    "ObjectId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "DirectorId" VARCHAR NOT NULL,
    "Type" INTEGER NOT NULL,
    PRIMARY KEY ("ObjectId")
);

CREATE INDEX IF NOT EXISTS "Objects_DirectorId_idx" ON "Objects" ("DirectorId");

CREATE TABLE IF NOT EXISTS "Points" (
    "PointId" VARCHAR NOT NULL,
    "Name" VARCHAR NOT NULL,
    "DirectorId" VARCHAR NOT NULL,
    "Created" TIMESTAMP NOT NULL,
    "ParentId" VARCHAR,
    "Status" INTEGER NOT NULL,
    "Size" BIGINT,
    "Strategy" CHAR(1) NOT NULL,
    "ObjectId" VARCHAR NOT NULL,
    "Version" VARCHAR,
    "Type" CHAR(1) NOT NULL,
    "Metadata" TEXT,
    PRIMARY KEY ("PointId")
);

CREATE INDEX IF NOT EXISTS "Points_DirectorId_idx" ON "Points" ("DirectorId");
CREATE INDEX IF NOT EXISTS "Points_ObjectId_idx" ON "Points" ("ObjectId");

CREATE TABLE IF NOT EXISTS "PointAttributes" (
    "AttributeId" VARCHAR NOT NULL,
    "Code" INTEGER NOT NULL,
    "Value" TEXT,
    "Created" TIMESTAMP NOT NULL,
    "PointId" VARCHAR NOT NULL,
    PRIMARY KEY ("AttributeId")
);

CREATE INDEX IF NOT EXISTS "PointAttributes_PointId_idx" ON "PointAttributes" ("PointId");
