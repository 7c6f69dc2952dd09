/*
 * Creates and removes the self-monitoring polls for each remote collector. A lazily built
 * singleton gathers, by reflection, the values of its own fields whose names start with "MONITOR"
 * and keeps them in pdNames. addSMPolledData registers one 60-second poll per collected name under
 * the RC_SM_POLL protocol, with the sensor name as agent and parent. RCSMProvider later reads that
 * parent name back when the communication poll fires. deletePoller removes the same two polls by
 * their tab-separated keys, and both methods wait through getPollAPI until the poll subsystem is
 * ready.
 */
package com.me.itom.remotecollector.server.sm;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteCollectorSMUtil {

    /**
     * Created on first call to getInstance and reused afterwards.
     */
    private static RemoteCollectorSMUtil pollersmUtil = null;
    /**
     * We keep all poller related self monitor PolledDatas starts with "MONITOR"
     */
    private List pdNames = null;
    private static final String POLICY_NAME = "PollerSelfMonitor";
    private static final String PROTOCOL = "RC_SM_POLL";

    /**
     * Any constant whose name starts with MONITOR is picked up by getPDs and gets a poll per
     * collector. INSTANCE_POLLER_LAST_CONTACT does not match that prefix and is skipped.
     */
    public static final String MONITOR_POLLER_COMMUNICATION         	    = "Poller_Communication";
    public static final String INSTANCE_POLLER_LAST_CONTACT                 = "LAST_CONTACT_TIME";
    public static final String MONITOR_POLLER_PROCESSING_DELAY              = "Poller_Data_Processing";

    
    /**
     * If collecting the names fails, the error is logged and pdNames stays null.
     */
    private RemoteCollectorSMUtil() {
        try {
            pdNames = getPDs();
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
    }

    public synchronized static RemoteCollectorSMUtil getInstance() {
        if (pollersmUtil == null) {
            pollersmUtil = new RemoteCollectorSMUtil();
        }
        return pollersmUtil;
    }

    /**
     * Reads static values with field.get(null); pdNames and the other fields fail the prefix test,
     * so no instance field is read. A failure on one field is printed and the loop moves on.
     */
    private List getPDs() {
        List toRet = new ArrayList();
        Field[] fields = RemoteCollectorSMUtil.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                if (field.getName().startsWith("MONITOR")) {
                    toRet.add(field.get(null));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }

    /**
     * Loops until the API object exists and reports initialized, sleeping 100 ms each round with
     * no limit, so callers block for as long as the poll subsystem is not ready.
     */
    private PollAPI getPollAPI() {
        PollAPI pollAPI = null;
        try {
            pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            while (pollAPI == null || !pollAPI.isInitialized()) {
                try {
                    Thread.sleep(100);
                    if (pollAPI == null) {
                        pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                    }
                    OpManagerLogger.DAIO_ERR.log("PollAPI : " + pollAPI, 3);
                } catch (Exception ex) {
                    OpManagerLogger.DAIO_ERR.logException(ex, 3);
                }
            }
            return pollAPI;
        } catch (Exception ex) {
            OpManagerLogger.DAIO_ERR.logException(ex, 3);
        }
        return pollAPI;
    }

    /**
     * Each poll gets a fresh ID from PollMgr, the same fixed OID that deletePoller uses in its
     * keys, and the current time as its start. If addPoll fails, the error is logged and the loop
     * continues with the next monitor name.
     */
    public void addSMPolledData(String sensorName) {

        OpManagerLogger.DAIO_ERR.log("SelfMonitoringUtil:: addSMPolledData", 3);
        PollAPI pollAPI = getPollAPI();
        Iterator itr = pdNames.iterator();
        String monitorName = "";
        while (itr.hasNext()) {
            try {
                monitorName = (String) itr.next();
                PolledData pd = new PolledData();
                
                pd.setAgent(sensorName);
                pd.setName(monitorName);
                
                pd.setOid("2.2.1.16");
                pd.setParentObj(sensorName);
                pd.setId(PollMgr.getNextPollId());

                pd.setTimeVal(System.currentTimeMillis());

                pd.setActive(true);

                pd.setProtocol(PROTOCOL);

                //We give poll interval for all poller monitors as 1 minute
                pd.setPeriod(60);
                try {
                    pollAPI.addPoll(pd);
                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail("Unable to add PD for sensor : "+sensorName, e);
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                OpManagerLogger.DAIO_ERR.logException(ex, 3);
                OpManagerLogger.DAIO_ERR.log("EE SelfMonitoringUtil:: Failed to add " + monitorName, 3);
            }
        }
    }

    
    public void deletePoller(String sensorName) {
        PollAPI pollAPI = getPollAPI();
        // Removes the communication and data-processing monitors' polls for this sensor. The key
        // is the monitor name, the lowercased sensor name and the OID, separated by tabs.
        try{
            pollAPI.removePoll(MONITOR_POLLER_COMMUNICATION + "\t" + sensorName.toLowerCase() + "\t2.2.1.16");
            pollAPI.removePoll(MONITOR_POLLER_PROCESSING_DELAY + "\t" + sensorName.toLowerCase() + "\t2.2.1.16");
            OpManagerLogger.DISTOUT.log("PollerSelfMonitoring Poller for " + sensorName + " has been deleted ", 3);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
}
