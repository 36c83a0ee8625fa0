CREATE TABLE IF NOT EXISTS sync_file_alteration_observer (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    observer_id VARCHAR(6000) NOT NULL,
    server_id VARCHAR(255),
    status VARCHAR(8)
);

CREATE TABLE IF NOT EXISTS sync_alteration_listener (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    server_id VARCHAR(255),
    dest_dir VARCHAR(4096) NOT NULL,
    remote_host VARCHAR(255) NOT NULL,
    user_name VARCHAR(1024) NOT NULL,
    password VARCHAR(1024) NOT NULL,
    observer_id VARCHAR(6000) NOT NULL
);
