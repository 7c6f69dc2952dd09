-- Stand-in for the host's sensor registration (the host is not here): registers one remote
-- collector (sensor 101, unique id rc-101-secret) in the host's sensor registry.
MERGE INTO Netflow_Sensor (SENSOR_ID, SENSOR_NAME, SENSOR_IP, SENSOR_OS, SENSOR_TYPE, BUILD_NO, UNIQUE_ID, STATE, LAST_CONTACTED_TIME)
    KEY (SENSOR_ID) VALUES (101, 'rc-branch-1', '127.0.0.1', 'Linux', 'RemoteCollector', '3100', 'rc-101-secret', 0, 0);
