CREATE TABLE IF NOT EXISTS timecard (
    player VARCHAR(64) NOT NULL,
    dungee VARCHAR(64) NOT NULL,
    starttime DATETIME NOT NULL,
    endtime DATETIME NOT NULL,
    isrun INT NOT NULL
);
