/*
 * Runs the communication self-monitor for remote collectors as a poll protocol provider. The
 * poller hands collectData a vector of PolledData, and performAction routes each entry by name, so
 * only the communication monitor leads to checkPollerCommunication. That method resolves the
 * collector's sensor and judges it up or down from the age of its last contact. On a state change
 * it updates the sensor in memory and in storage, sets the collector status, and raises an event
 * through generateRCCommunicationEvent. No state is kept here between polls; everything lives in
 * the sensor and handler singletons.
 */
package com.me.itom.remotecollector.server.sm;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.sensor.beans.SensorBean;
import com.adventnet.sensor.util.SensorUtil;
import com.me.itom.remotecollector.server.deploy.RCDeployerConstants;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itom.remotecollector.server.model.RemoteCollector;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCSMProvider implements ProtocolProvider  {

    /**
     * The try wraps the whole loop, so an exception escaping performAction, such as a switch on a
     * null name, ends processing of the remaining entries in that batch.
     */
    public void collectData(Vector pdatavector) {
        try {
            Enumeration<PolledData> enu = pdatavector.elements();

            while (enu.hasMoreElements()) {
                PolledData pd = enu.nextElement();
                performAction(pd);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Entries with any other name, including the data-processing monitor, match no case and are
     * ignored.
     */
    public void performAction(PolledData pd) {
        String pName = pd.getName();
        switch (pName) {
            case RemoteCollectorSMUtil.MONITOR_POLLER_COMMUNICATION:
                checkPollerCommunication(pd);
            
        }
    }
    
    private void checkPollerCommunication(PolledData pd) {
        try{
            // The parent object holds the name given to addSMPolledData. If no collector is found
            // under it, that name is used as the sensor name instead.
            String rcMOName = pd.getParentObj();
            Logger.getLogger("rcout").log(Level.INFO,"Checking communication for Remote collector: "+rcMOName);
            RemoteCollector rc = RemoteCollectorHandler.getInstance().getRemoteCollector(rcMOName, Boolean.FALSE);
            String rcName = (rc != null)?rc.getRemoteCollectorName():rcMOName;
            if(SensorBean.getSensorIDForName(rcName) == null){
                Logger.getLogger("rcout").log(Level.SEVERE, "Sensor object is null for sensorMoName: {0} , rcName: {1}", new Object[]{rcMOName, rcName});    
                return;
            }
            long rcID = SensorBean.getSensorIDForName(rcName);
            Logger.getLogger("rcout").log(Level.FINE,"Checking communication for rcID: "+rcID);
            SensorBean sensor = SensorBean.getSensor(rcID);

            if(sensor == null){
                Logger.getLogger("rcout").log(Level.SEVERE, "Sensor object is null for rcID: {0} , rcName: {1}", new Object[]{rcID, rcName});    
                return;
            }
            // Only for Build 3000 and above
            if(sensor.getSensorBuildNo() < RCDeployerConstants.RC_RELEASE_BUILDNUMBER){
                Logger.getLogger("rcout").info("Sensor build number is less than 3000, skipping communication check.");
                return;
            }
            
            long lastContactTime = sensor.getSensorContactTime();
            long currentTime = System.currentTimeMillis();
            // Example: a last contact 90,000 ms ago gives 90000 < 120000, so the collector counts
            // as up; 150,000 ms ago counts as down.
            long timeDiff = currentTime - lastContactTime;

            // Check if the RemoteCollector has been in contact within the last 2 minutes
            boolean isUp = timeDiff < 120000; // 2 minutes in milliseconds

            boolean requiresAlertGen = false;

            // Reads the previous alarm for the same entity string that
            // generateRCCommunicationEvent sets, so it is this collector's last communication
            // alarm.
            int severity = EventMgr.emgr.getPreviousAlarmSeverity("RCCommunication_"+RemoteCollectorHandler.getInstance().appendProbeID(rcName));
            // Transitions only: state 2 and up goes to 0, and down goes to 2 when the state is 0
            // or the last alarm had severity 5, the value recovery events carry. A poll whose
            // result matches the current state leaves everything as it is and raises no event.
            if (sensor.getSensorState() == 2 && isUp) {
                // Remote Collector was down, but now it's up
                Logger.getLogger("rcout").info("RemoteCollector state is DOWN, updating to UP.");
                sensor.setSensorState(0);
                SensorUtil.getInstance().updateSensorState(rcID, 0);
                requiresAlertGen = true;
                //change RC status to clear
                RemoteCollectorHandler.getInstance().updateRemoteCollectorStatus(5, rcID);
            } else if ((sensor.getSensorState() == 0 || severity == 5) && !isUp) {
                // Remote Collector was up, but now it's down
                Logger.getLogger("rcout").info("RemoteCollector state is UP, updating to DOWN.");
                sensor.setSensorState(2);
                SensorUtil.getInstance().updateSensorState(rcID, 2);
                requiresAlertGen = true;
                //change RC status to critical
                RemoteCollectorHandler.getInstance().updateRemoteCollectorStatus(1, rcID);
            }
            if (requiresAlertGen) {
                Logger.getLogger("rcout").info("Alert generation required. Calling sendPollerCommunicationAlert.");
                generateRCCommunicationEvent(rcName, isUp, lastContactTime);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void generateRCCommunicationEvent(String remoteCollectorName, boolean isUp, long lastContactTime){
        Event evt = new Event();
        evt.setSource(RemoteCollectorHandler.getInstance().appendProbeID(remoteCollectorName));
        evt.setDisplayName(remoteCollectorName);
        evt.setCategory("RemoteCollector");
        evt.setEventType("SelfMonitoring Alarm");
        if (isUp) {
            evt.setSeverity(5);
        } else {
            evt.setDefaultSeverity();
        }
        evt.setEntity("RCCommunication_"+RemoteCollectorHandler.getInstance().appendProbeID(remoteCollectorName));
        
        if (isUp){
            evt.setText(NmsUtil.GetString("Remote Collector communication with the Server has been restored"));
            evt.setAlarmCode("RCCommunication_UP_"+remoteCollectorName); // No I18N
        }
        else{
            evt.setText(MessageFormat.format(NmsUtil.GetString("Remote Collector has lost communication with Server since {0} "), new Date(lastContactTime)));
            evt.setAlarmCode("RCCommunication_DOWN_"+remoteCollectorName); // No I18N
        }
        EventMgr.emgr.addEvent(evt);
    }
}
