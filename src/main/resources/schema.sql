-- Back end's database. Load it with: mariadb < src/main/resources/schema.sql
CREATE DATABASE IF NOT EXISTS backend;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
GRANT ALL PRIVILEGES ON backend.* TO 'backend'@'localhost';
USE backend;

-- One row per entity type: the unix time asked of the invoicing API and the time of the last check.
CREATE TABLE IF NOT EXISTS last_check (
    entity_type VARCHAR(32) PRIMARY KEY,
    unix_time BIGINT NOT NULL,
    timestamp DATETIME(3) NOT NULL
);

-- The UUID of each record that was published, by its local id.
CREATE TABLE IF NOT EXISTS uuid_cache (
    uuid VARCHAR(64) PRIMARY KEY,
    local_id INT NOT NULL,
    entity_type VARCHAR(32) NOT NULL,
    entity_version INT NOT NULL,
    source VARCHAR(32) NOT NULL,
    timestamp DATETIME(3) NOT NULL,
    INDEX (local_id)
);

CREATE TABLE IF NOT EXISTS ping (
    id INT AUTO_INCREMENT PRIMARY KEY,
    timestamp DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);

CREATE TABLE IF NOT EXISTS error (
    id INT AUTO_INCREMENT PRIMARY KEY,
    error TEXT NOT NULL,
    timestamp DATETIME(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);
