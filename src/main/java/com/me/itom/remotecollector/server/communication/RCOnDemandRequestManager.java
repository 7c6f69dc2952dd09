/*
 * Runs synchronous request and response exchanges with remote collectors over the asynchronous
 * data-transfer channel. A caller takes an idle RequestWorker from the fixed pool of ten, fills it
 * with prepare, and blocks in sendRequest. The worker tags the outgoing data with a random request
 * ID and registers itself in the static requestMap. When the reply comes back through
 * processOnDemandData, the ID in its user properties finds the waiting worker, which is given the
 * reply and woken. Whether a reply arrives or not, the worker removes its map entry and resets to
 * IDLE for reuse.
 */
package com.me.itom.remotecollector.server.communication;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCOnDemandRequestManager implements ModuleDataProcessorIfc {

    private final List<RequestWorker> workers;
    /**
     * Static and concurrent because the sending threads and the thread that delivers replies both
     * use it. Entries exist only while a request is outstanding.
     */
    private static Map<String, RequestWorker> requestMap = new ConcurrentHashMap<>();
    private static RCOnDemandRequestManager instance = null;
    private final int poolSize = 10;
    
    private RCOnDemandRequestManager () {
        workers = new ArrayList<>();
        for (int i = 0; i < poolSize; i++) {
            workers.add(new RequestWorker());
        }
        try{
        // Any exception from registration is ignored, and construction goes on.
        ModuleRegistryHandler.registerForProcessing(6, this);
        }catch(Exception e ) {
        }
    }

    public static synchronized RCOnDemandRequestManager getInstance(){
        if(instance == null){
            instance = new RCOnDemandRequestManager();
        }
        return instance;
    }

    /**
     * Returns the first idle worker, or null when all ten are busy. The worker is not reserved
     * here, so prepare's own IDLE check decides which of two racing callers gets it; the other
     * caller gets false.
     */
    public RequestWorker getWorker() {
        for (RequestWorker worker : workers) {
            if (worker.isIdle()) {
                return worker;
            }
        }
        return null;
    }

    @Override
    public Properties processData(DataContainer object) throws Exception {
        throw new Exception("On-demand request manager does not support processData");
    }

    @Override
    public DataContainer processOnDemandData(DataContainer object) throws Exception {
        Logger.getLogger("rcout").log(Level.INFO, "Processing on-demand data for data: "+object.getObjectData());
        Properties props=object.getUserProperties();
        Logger.getLogger("rcout").log(Level.INFO, "Processing on-demand data for props: "+props);
        String requestID=props.getProperty("requestID");
        Logger.getLogger("rcout").log(Level.INFO, "Processing on-demand data for requestID: "+requestID);
        // A reply whose ID has no entry, such as one that arrives after its worker gave up, is
        // only logged.
        RequestWorker worker=requestMap.get(requestID);
        if(worker!=null){
            // Setting the response and notifying under the worker's monitor pairs with the wait in
            // sendRequest, which holds the same monitor while it checks and resets the state.
            synchronized (worker) {
                Logger.getLogger("rcout").log(Level.INFO, "Worker found for requestID: "+requestID);
                //send the response back to the requester
                worker.setResponseData(object.getObjectData());
                worker.notifyAll();
                Logger.getLogger("rcout").log(Level.INFO, "Worker notified for requestID: "+requestID);
            }
        }else{
            Logger.getLogger("rcout").log(Level.WARNING, "No worker found for requestID: "+requestID);
        }

        return null;
    }

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
        //No implementation
    }
    public static class RequestWorker {

        /**
         * A worker moves from IDLE to READY in prepare, from READY to WAITING and then DONE in
         * sendRequest, and back to IDLE in reset.
         */
        private enum State {
            IDLE, READY, WAITING, DONE
        }

        private String requestId;
        private Object responseData;
        private Object moduleData;
        private long startTime;
        private State state = State.IDLE;
        private int notificationType;
        private String uniqueIdentifier;
        private String requestType;
        private String moduleType;
        private String sensorID;

        /**
         * Unless the worker is IDLE, it returns false and changes no field. Each successful call
         * gets a fresh UUID as its request ID.
         */
        public synchronized boolean prepare(Object moduleData,int notificationType, String uniqueIdentifier, String requestType, String moduleType, String sensorID) {
            if (state == State.IDLE) {
                this.requestId = UUID.randomUUID().toString();
                this.moduleData = moduleData;
                this.notificationType=notificationType;
                this.uniqueIdentifier = uniqueIdentifier;
                this.requestType = requestType;
                this.moduleType = moduleType;
                this.sensorID = sensorID;
                this.state = State.READY;
                return true;
            }
            return false;

        }

        public synchronized boolean isIdle() {
            return state == State.IDLE;
        }

        public synchronized boolean isReadyToSend() {
            return state == State.READY;
        }

        public Object sendRequest() {
            return sendRequest(30);
        }

        /**
         * A timeout above 90 s is replaced by the default of 30 s.
         */
        public Object sendRequest(int timeoutInSeconds) {
            if(timeoutInSeconds>90){
                Logger.getLogger("rcerr").log(Level.SEVERE, "Timeout cannot be more than 90 seconds. Using default timeout of 30 seconds.");
                timeoutInSeconds = 30;
            }
        synchronized (this){
            if (state != State.READY) {
                return null;
            }
            // The state becomes WAITING and the worker is registered in requestMap before the data
            // goes out, so a fast reply can still find it.
            this.state = State.WAITING;
            this.startTime = System.currentTimeMillis();

            //Put the requestID to identify the request
            requestMap.put(requestId,this);
            
            //Send the data to the remote server
            try {
                Properties userProps = new Properties();
                userProps.put("requestID", this.requestId);
                DataTransferAPIs.sendData(moduleData,notificationType,0, uniqueIdentifier, requestType, moduleType, sensorID, false, userProps);           
            }catch(NotSerializableException e) {
                Logger.getLogger("rcerr").log(Level.SEVERE, "Failed to send data: " + e.getMessage(), e);
                // A send failure ends the request at once, removes the map entry and returns the
                // worker to IDLE.
                this.state = State.DONE;
                requestMap.remove(requestId);
                reset();
                return null;
            }
            
            try {
                // wait releases the monitor so that processOnDemandData can enter. The state is
                // set to DONE after the first wake-up, whether it came from a notify or a timeout,
                // so the loop body runs once, and a timeout returns responseData while it is still
                // null. A timeout of 0 makes wait block until notified.
                while (this.state != State.DONE) {
                    this.wait(timeoutInSeconds * 1000);
                    this.state = State.DONE;
                }
    
                Logger.getLogger("rcout").log(Level.INFO, "Worker received response: " + responseData);
                return this.responseData;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Runs on every exit path, including the return of a response, so the map entry is
                // gone and the worker is IDLE before the caller uses the result.
                requestMap.remove(requestId);
                reset();
            }
            
            return null;
        }
    }

        public void setResponseData(Object responseData) {
            this.responseData = responseData;
        }

        private void reset() {
            this.requestId = null;
            this.moduleData = null;
            this.responseData = null;
            this.startTime = 0;
            this.notificationType=-1;
            this.uniqueIdentifier = null;
            this.requestType = null;
            this.moduleType = null;
            this.sensorID = null;
            this.state = State.IDLE;
        }

    }

}
