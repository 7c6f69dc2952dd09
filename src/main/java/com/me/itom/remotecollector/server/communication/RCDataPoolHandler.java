/*
 * Keeps one data pool per bucket of sensor IDs and schedules each pool's drain every 100 ms on a
 * shared scheduler. A sensor's bucket is its ID modulo pool_count. sendDataToServer routes a
 * container to that bucket's pool, creating and scheduling the pool when it is absent. getInstance
 * builds the pools on first use; when the previous and current counts differ, it first drains the
 * pools built for the old count and only then rebuilds the map for the new count. shutDown stops
 * the pools one at a time.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.sensor.beans.SensorBean;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class RCDataPoolHandler {

    private Map<Long, RCDataPool> dataProcessor = new HashMap<>();
    private static ScheduleManager listenerScheduler;
    private static RCDataPoolHandler instance = null;
    private int pool_count = 10;

    private int previous_pool_count = 10;

    private boolean isInitialized = false;
    private RCDataPoolHandler() {
        initializePoller();
    }

    public static RCDataPoolHandler getInstance() {
        if (instance == null) {
            instance = new RCDataPoolHandler();
        }
        return instance;
    }

    private void initializePoller() {
        if (previous_pool_count != pool_count) {
            processPendingData();
        } else {
            startDataHandlerPools();
        }
    }

    private void processPendingData() {
        LinkedHashMap<Long, SensorBean> sensorMap = SensorBean.getAllSensors();
        listenerScheduler = new ScheduleManager("Poller_Data_processing ", previous_pool_count);
        sensorMap.forEach(
                (sensorID, sensor) -> {
                    long hashValue = getHashValue(sensorID);
                    if (dataProcessor.containsKey(hashValue)) {
                        return; // sensors sharing a key share its one pool
                    }
                    dataProcessor.put(hashValue, new RCDataPool(String.valueOf(hashValue)));
                    listenerScheduler.scheduleAtFixedRate(
                            dataProcessor.get(hashValue),
                            0,
                            100L);
                }
        );
        List<Long> processedHashValues = new ArrayList<>();
        // Loops until every pool has been seen empty at least once, checking every 2 s. A pool
        // counted once is not checked again, even if data arrives later.
        while (processedHashValues.size() != dataProcessor.size()) {
            Logger.getLogger("rcout").info("Processing pending data in RCDataPoolHandler...");
            dataProcessor.forEach((key, value) -> {
                if (!processedHashValues.contains(key) && !value.hasData()) {
                    processedHashValues.add(key);
                }
            });
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
        }
        // Replacing the map drops the drained pools, so startDataHandlerPools builds fresh pools
        // for the current count.
        dataProcessor = new HashMap<>();
        startDataHandlerPools();
    }

    private void startDataHandlerPools() {
        LinkedHashMap<Long, SensorBean> sensorMap = SensorBean.getAllSensors();
        listenerScheduler = new ScheduleManager("Poller_Data_processing ", pool_count);
        sensorMap.forEach(
                (sensorID, sensor) -> {
                    long hashValue = getHashValue(sensorID);
                    if (dataProcessor.containsKey(hashValue)) {
                        return; // sensors sharing a key share its one pool
                    }
                    dataProcessor.put(hashValue, new RCDataPool(String.valueOf(hashValue)));
                    listenerScheduler.scheduleAtFixedRate(
                            dataProcessor.get(hashValue),
                            0,
                            100L);
                }
        );
        // Set only after every key from the current sensor list has a scheduled pool.
        isInitialized = true;
    }

    public boolean isInitialized() {
            return isInitialized;
    }	

    private long getHashValue(long sensorID) {
        // With pool_count 10, sensors 3, 13 and 23 all map to key 3 and share pool "3".
        return sensorID % pool_count;
    }

    public void sendDataToServer(long sensorID, DataContainer dataContainer) {
        long hashValue = getHashValue(sensorID);
        RCDataPool pollerDataPool = dataProcessor.get(hashValue);
        // A sensor added after startup can have a key with no pool yet; that pool is created and
        // scheduled on first use.
        if (pollerDataPool == null) {
            pollerDataPool = new RCDataPool(String.valueOf(hashValue));
            dataProcessor.put(hashValue, pollerDataPool);
            listenerScheduler.scheduleAtFixedRate(pollerDataPool, 0, 100L);
        }
        pollerDataPool.addDataToServer(dataContainer);
    }

    /**
     * Each pool's shutDown blocks until its current drain ends, so this returns only after the
     * pools have stopped one after another.
     */
    public void shutDown() {
        dataProcessor.forEach((key, value) -> {
            value.shutDown();
        });
    }

}
