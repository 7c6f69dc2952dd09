// Stand-in for the host server's sensor cache (outside code, not in this repository):
// sensorBeanMap is a read-only view of the Netflow_Sensor table, by sensor id.
package com.adventnet.sensor.util;

import com.adventnet.sensor.beans.SensorBean;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class SensorBeanUtil {
    private static final SensorBeanUtil INSTANCE = new SensorBeanUtil();

    public final Map<Long, SensorBean> sensorBeanMap = new AbstractMap<Long, SensorBean>() {
        @Override
        public Set<Entry<Long, SensorBean>> entrySet() {
            return SensorBean.getAllSensors().entrySet();
        }
    };

    public static SensorBeanUtil getInstance() {
        return INSTANCE;
    }
}
