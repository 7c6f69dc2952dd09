-- The host server's tables that this module reads and writes (stand-in schema; the host is not here).
-- Netflow_Sensor is the host's registry of remote collectors (sensors); STATE 0 = up, 2 = down.
CREATE TABLE IF NOT EXISTS Netflow_Sensor (
    SENSOR_ID BIGINT PRIMARY KEY,
    SENSOR_NAME VARCHAR(255),
    SENSOR_IP VARCHAR(100),
    SENSOR_OS VARCHAR(100),
    SENSOR_TYPE VARCHAR(50),
    BUILD_NO VARCHAR(50),
    UNIQUE_ID VARCHAR(255),
    STATE BIGINT DEFAULT 0,
    LAST_CONTACTED_TIME BIGINT DEFAULT 0
);

-- The host's topology store: one row per managed object (PROBEID 0 when the object has no probe);
-- CLASSNAME is the class the object is read back as.
CREATE TABLE IF NOT EXISTS ManagedObject (
    MOID BIGINT PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL UNIQUE,
    TYPE VARCHAR(100),
    DISPLAYNAME VARCHAR(255),
    PROBEID BIGINT DEFAULT 0,
    STATUS INTEGER DEFAULT 0,
    CLASSNAME VARCHAR(255) DEFAULT 'com.adventnet.nms.topodb.ManagedObject'
);

-- The host's poll store: one row per polled data; its key is NAME, AGENT (compared without case)
-- and OID. POLLERNAME is the remote collector that polls it ('' or NULL: the server itself).
CREATE TABLE IF NOT EXISTS PolledData (
    ID BIGINT PRIMARY KEY,
    NAME VARCHAR(255) NOT NULL,
    AGENT VARCHAR(255) NOT NULL,
    OID VARCHAR(255) NOT NULL,
    PARENTOBJ VARCHAR(255),
    PROTOCOL VARCHAR(50),
    POLLERNAME VARCHAR(255),
    PERIOD INTEGER,
    ACTIVE BOOLEAN,
    TIMEVAL BIGINT
);
