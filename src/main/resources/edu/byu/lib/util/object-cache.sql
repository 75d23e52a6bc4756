-- The table behind ObjectCache (MariaDB). Name it as you like and hand that name to
-- ObjectCache.newCache; caches of several names share one table.
CREATE TABLE IF NOT EXISTS object_cache (
    keyHash VARBINARY(16) NOT NULL,
    name VARCHAR(255) NOT NULL,
    expires DATETIME(3) NOT NULL,
    type TINYINT NOT NULL,
    compressed BOOLEAN NOT NULL,
    value LONGBLOB NOT NULL,
    PRIMARY KEY (name, keyHash)
);
