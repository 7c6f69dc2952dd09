package com.me.itom.remotecollector.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sensor.util.SensorUtil;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itom.remotecollector.server.model.RemoteCollector;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton holding deployment-status rows in the RCDeploymentDetails table, one row per remote
 * collector, keyed by REMOTECOLLECTORID.
 */
public class RCDeployerDBUtil {
    private static final String TABLE_NAME = "RCDeploymentDetails";
    private static RCDeployerDBUtil instance;

    private RCDeployerDBUtil() {
        // The mandatory-PPM check runs only when the isPPMFirstStart system property is "true",
        // and only once, on the first getInstance call.
        if (System.getProperty("isPPMFirstStart", "false").equalsIgnoreCase("true")) {
            // Flag collectors that are behind the latest mandatory PPM
            checkAndUpdateDeployerStatus();
        }
    }

    /**
     * Synchronized so the constructor, and the status check it may run, cannot run twice under
     * concurrent first calls.
     */
    public static synchronized RCDeployerDBUtil getInstance() {
        if (instance == null) {
            instance = new RCDeployerDBUtil();
        }
        return instance;
    }

    public void addRCDeploymentData(long pollerID, long buildNumber, int status) throws DataAccessException {
        Logger.getLogger("rcout").log(Level.INFO, "Debug: Adding poller deployment entry with pollerID=" + pollerID + ", buildNumber=" + buildNumber + ", status=" + status);
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(TABLE_NAME);
        row.set("REMOTECOLLECTORID", pollerID);
        row.set("BUILD_NUMBER", buildNumber);
        row.set("STATUS", status);
        dataObject.addRow(row);
        // In probe mode the row is stored locally first and only then sent on, so a failed local
        // add throws before anything is sent.
        DataAccess.add(dataObject);
        Logger.getLogger("rcout").log(Level.INFO, "Debug: DataObject added to DataAccess.");
        if (NmsUtil.isProbe) {
            ITOMEEDataTransfer.getInstance().sendData(dataObject, 395); // Send Data in ITOM EE Mode
            Logger.getLogger("rcout").log(Level.INFO, "Debug: Data sent to ITOMEEDataTransfer.");
        }
    }

    /**
     * Returns the description corresponding to the given Status.
     *
     * @param status the deployment status code
     */
    private String getDescription(int status) {
        // Most cases return a resource key that the caller resolves with NmsUtil.GetString. Cases
        // 1 and 12 return text that is already formatted. Unknown codes give "".
        switch (status) {
            case 0 -> {
                return "webclient.remotecollector.upgradepack.rc.latest";
            }
            case 1 -> {
                // The last entry of MANDATE_PPMS is treated as the latest mandatory PPM.
                long nextUpgradeVersion = RCDeployerConstants.MANDATE_PPMS[RCDeployerConstants.MANDATE_PPMS.length - 1];
                String formatedString = SensorUtil.getInstance().getNPSVersion(String.valueOf(nextUpgradeVersion));
                return MessageFormat.format(NmsUtil.GetString("webclient.remotecollector.upgradepack.next.ppm.available"), formatedString);
            }
            case 3 -> {
                return "webclient.remotecollector.upgradepack.rc.invalid.file";
            }
            case 4 -> {
                return "webclient.remotecollector.upgradepack.rc.upgradefailure";
            }
            case 5 -> {
                return "webclient.remotecollector.upgradepack.rc.uf.installationfoldermissing";
            }
            case 6 -> {
                return "webclient.remotecollector.upgradepack.rc.uf.installationfolderlocked";
            }
            case 7 -> {
                return "webclient.remotecollector.upgradepack.rc.uf.backupfailed";
            }
            case 8 -> {
                return "webclient.remotecollector.upgradepack.rc.uf.binariesmissing";
            }
            case 9 -> {
                return "webclient.remotecollector.upgradepack.rc.deployer.push.failed";
            }
            case 10 -> {
                return "webclient.remotecollector.upgradepack.download.failed";
            }
            case 100 -> {
                return "webclient.remotecollector.upgradepack.download.request";
            }
            case 102 -> {
                return "webclient.remotecollector.upgradepack.download.success";
            }
            case 201 -> {
                return "webclient.remotecollector.upgradepack.rc.download.request";
            }
            case 11 -> {
                return "webclient.remotecollector.upgradepack.rc.download.failed";
            }
            case 13 -> {
                return "webclient.remotecollector.upgradepack.rc.download.success";
            }
            case 301 -> {
                return "webclient.remotecollector.upgradepack.rc.upgrade";
            }
            case 401 -> {
                return "webclient.remotecollector.upgradepack.rc.upgrade.started";
            }
            case 14 -> {
                return "webclient.remotecollector.upgradepack.rc.uf.nospace";
            }
            case 15 -> {
                return "webclient.remotecollector.upgradepack.uploaded";
            }
            case 12 -> {
                // DEPLOYER_BUILD_NO in the deployer properties supplies the build number shown in
                // the "ready" message.
                String formattedBuild = SensorUtil.getInstance().getNPSVersion(RCDeploymentManager.getInstance().getDeployerProps().getProperty("DEPLOYER_BUILD_NO"));
                return MessageFormat.format(NmsUtil.GetString("webclient.remotecollector.upgradepack.rc.ready"), formattedBuild);
            }
            default -> {
                return "";
            }
        }
    }

    /**
     * remoteCollectorIDs is passed to the criteria as one string, not split here.
     */
    public UpdateQuery getupdateStatusQuery(String remoteCollectorIDs, int status) {
        UpdateQuery updateQuery = new UpdateQueryImpl(TABLE_NAME);

        Criteria remoteCollectorCriteria = new Criteria(new Column(TABLE_NAME, "REMOTECOLLECTORID"),
                remoteCollectorIDs, QueryConstants.IN);

        updateQuery.setUpdateColumn("STATUS", status);
        updateQuery.setCriteria(remoteCollectorCriteria);

        return updateQuery;
    }

    /**
     * Returns one Properties per row, keyed by REMOTECOLLECTORID. Null columns are left out,
     * except DESCRIPTION, which is always set.
     */
    public Map<Long, Properties> getUpgradePollerDetails() throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(TABLE_NAME));
        selectQuery.addSelectColumn(new Column(TABLE_NAME, "*"));
        DataObject dataObject = DataAccess.get(selectQuery);
        Iterator<Row> rows = dataObject.getRows(TABLE_NAME);
        Map<Long, Properties> pollerDetailsList = new HashMap<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            Properties pollerProps = new Properties();
            if (row.get("REMOTECOLLECTORID") != null) {
                pollerProps.setProperty("REMOTECOLLECTORID", String.valueOf(row.get("REMOTECOLLECTORID")));
            }
            if (row.get("BUILD_NUMBER") != null) {
                pollerProps.setProperty("BUILD_NUMBER", String.valueOf(row.get("BUILD_NUMBER")));
            }
            if (row.get("STATUS") != null) {
                pollerProps.setProperty("STATUS", String.valueOf(row.get("STATUS")));
            }
            // A stored DESCRIPTION wins. Otherwise the text is derived from STATUS.
            if (row.get("DESCRIPTION") != null) {
                pollerProps.setProperty("DESCRIPTION", NmsUtil.GetString((String) row.get("DESCRIPTION")));
            } else {
                pollerProps.setProperty("DESCRIPTION", NmsUtil.GetString(getDescription((Integer) row.get("STATUS"))));
            }
            if (row.get("NEXT_UPGRADE_VERSION") != null) {
                pollerProps.setProperty("NEXT_UPGRADE_VERSION", String.valueOf(row.get("NEXT_UPGRADE_VERSION")));
            }
            if (row.get("SCHEDULEDTIME") != null) {
                pollerProps.setProperty("SCHEDULEDTIME", String.valueOf(row.get("SCHEDULEDTIME")));
            }
            if (row.get("ISSCHEDULED") != null) {
                pollerProps.setProperty("ISSCHEDULED", String.valueOf(row.get("ISSCHEDULED")));
            }
            pollerDetailsList.put((Long) row.get("REMOTECOLLECTORID"), pollerProps);
        }
        Logger.getLogger("rcout").log(Level.FINE, "Fetched poller details: " + pollerDetailsList);
        return pollerDetailsList;
    }

    /**
     * Builds one update from whichever properties are present. Parse errors from Integer, Long or
     * Timestamp propagate as unchecked exceptions.
     */
    public void updatePollerDeploymentEntry(Properties properties) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(TABLE_NAME);
        Criteria criteria = null;
        Logger.getLogger("rcout").log(Level.INFO, "Updating poller deployment entry with properties: " + properties);
        String desc = null;
        // Without REMOTECOLLECTORID no criteria is set, so the update is not limited to one
        // collector.
        if (properties.getProperty("REMOTECOLLECTORID") != null) {
            criteria = new Criteria(new Column(TABLE_NAME, "REMOTECOLLECTORID"), Long.parseLong(properties.getProperty("REMOTECOLLECTORID")), QueryConstants.EQUAL);
        }

        // A STATUS of -1 or lower leaves STATUS and DESCRIPTION unchanged.
        if (properties.getProperty("STATUS") != null && Integer.parseInt(properties.getProperty("STATUS")) > -1) {
            updateQuery.setUpdateColumn("STATUS", Integer.parseInt(properties.getProperty("STATUS")));
            desc = getDescription(Integer.parseInt(properties.getProperty("STATUS")));
            if (desc != null) {
                updateQuery.setUpdateColumn("DESCRIPTION", desc);
            }
        }

        // A BUILD_NUMBER of 0 or lower is ignored.
        if (properties.getProperty("BUILD_NUMBER") != null && Long.parseLong(properties.getProperty("BUILD_NUMBER")) > 0L) {
            updateQuery.setUpdateColumn("BUILD_NUMBER", Long.parseLong(properties.getProperty("BUILD_NUMBER")));
        }

        // This runs after the STATUS block, so a non-blank DESCRIPTION property overrides the text
        // derived from STATUS.
        if (properties.getProperty("DESCRIPTION") != null && !properties.getProperty("DESCRIPTION").trim().equals("")) {
            updateQuery.setUpdateColumn("DESCRIPTION", properties.getProperty("DESCRIPTION"));
        }

        if (properties.getProperty("NEXT_UPGRADE_VERSION") != null) {
            updateQuery.setUpdateColumn("NEXT_UPGRADE_VERSION", properties.getProperty("NEXT_UPGRADE_VERSION"));
        }
        if (properties.getProperty("SCHEDULEDTIME") != null) {
            // SCHEDULEDTIME must use the Timestamp.valueOf format, e.g. "2000-01-01 10:30:00".
            // Setting it always marks the row as scheduled.
            updateQuery.setUpdateColumn("SCHEDULEDTIME", Timestamp.valueOf(properties.getProperty("SCHEDULEDTIME")));
            updateQuery.setUpdateColumn("ISSCHEDULED", Boolean.valueOf(true));
        }


        if (criteria != null) {
            updateQuery.setCriteria(criteria);
        }
        // In probe mode the query is sent before the local update, so it is sent even if the local
        // update then fails.
        if (NmsUtil.isProbe) {
            ITOMEEDataTransfer.getInstance().sendUpdateQuery(updateQuery, 395, 1); // Send Data to SERVER in ITOM EE Mode
        }
        DataAccess.update(updateQuery);
    }

    public void deployerZipUploaded(String rcIDs) {
        updateDeployerStatus(15, rcIDs);
    }

    public boolean isDeployerSigned() {
        boolean isSigned = UMCertificateUtil.getInstance().verifyPatchFromKeyStore(RCDeployerConstants.DEPLOYER_BINARY_FILE);
        Logger.getLogger("rcout").info("PPM file is signed: " + isSigned);
        return isSigned;
    }

    public void updateDeployerStatus(int status) {
        // -1 means no collector ID, so every row gets this status.
        updateDeployerStatus(status, -1L);
    }

    /**
     * IDs must be comma-separated without spaces. "1, 2" throws NumberFormatException on " 2".
     * Each ID is updated separately.
     */
    public void updateDeployerStatus(int status, String collectorIDs) {
        for (String rcID : collectorIDs.split(",")) {
            updateDeployerStatus(status, Long.parseLong(rcID));
        }
    }

    public void updateDeployerStatus(int status, long collectorID) {
        Properties prop = new Properties();
        prop.setProperty("STATUS", String.valueOf(status));
        if (collectorID != -1) {
            prop.setProperty("REMOTECOLLECTORID", String.valueOf(collectorID));
        }
        try {
            updatePollerDeploymentEntry(prop);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether each collector is on the latest mandatory PPM.
     * Collectors with status 0 whose build number is lower than the last
     * mandatory PPM build are moved to status 1 (next upgrade available).
     */
    public void checkAndUpdateDeployerStatus() {
        try {
            if (RCDeployerConstants.MANDATE_PPMS.length > 0) {
                getUpgradePollerDetails().forEach((collectorID, collectorProps) -> {
                    // Only entries whose stored ID matches the map key are checked.
                    if (collectorProps.get("REMOTECOLLECTORID").equals(String.valueOf(collectorID))) {
                        int currentStatus = Integer.parseInt(collectorProps.getProperty("STATUS"));
                        // BUILD_NUMBER must fit in an int. A missing value falls back to 9999, so
                        // the collector is flagged only if the last mandatory PPM is above 9999.
                        int buildNumber = Integer.parseInt(collectorProps.getProperty("BUILD_NUMBER", "9999"));

                        // Build is older than the latest mandatory PPM and status is still the default
                        if (buildNumber < RCDeployerConstants.MANDATE_PPMS[RCDeployerConstants.MANDATE_PPMS.length - 1] && currentStatus == 0) {
                            // Mark that the next upgrade is available
                            updateDeployerStatus(1, collectorID);
                        }
                    }
                });
            }
        } catch (DataAccessException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Error while checking and updating deployer status", e);
        }
    }

    /**
     * Performs PPM validation for the given file name and RC IDs.
     *
     * @param fileName The name of the file to validate.
     * @param rcIDs    The RC IDs associated with the file.
     * @return A Result Properties object containing validation errors or messages.
     */
    public Properties performPPMValidation(String fileName, String rcIDs) {
        // An empty result means validation passed.
        Properties toBereturned = new Properties();
        Logger.getLogger("rcout").log(Level.INFO, "Performing PPM validation for RC IDs: " + rcIDs);
        // The signature is checked on the deployer binary. fileName only appears in the error
        // message.
        if (!isPPMSigned(RCDeployerConstants.DEPLOYER_BINARY_FILE)) {
            Logger.getLogger("rcout").log(Level.SEVERE, "PPM validation failed: PPM file is not signed.");
            toBereturned.put("errMsg", MessageFormat.format(NmsUtil.GetString("webclient.api.rc.upgrade.deployer.error.signature"), fileName));
        }

        return toBereturned;
    }

    /**
     * Checks the compatibility of the PPM with the given RC IDs.
     *
     * @param rcIDs The RC IDs to check compatibility against.
     * @return A map containing the result of the compatibility check.
     */
    public Map performPPMCompatibilityCheck(String rcIDs) {
        Logger.getLogger("rcout").log(Level.INFO, "Performing PPM compatibility check for RC IDs: " + rcIDs);
        return isPPMCompatible(rcIDs);
    }

    /**
     * Any exception is logged and reported as false.
     */
    public boolean importCert() {
        try {
            UMCertificateUtil.getInstance().importCertificate(FileConstants.NFA_NPS_SMART_PPM_CERTIFICATE);
            return true;
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "PPM signature verification failed: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Checks if the PPM file is signed.
     *
     * @param fileName The name of the file to check.
     * @return true if the PPM file is signed, false otherwise.
     */
    public boolean isPPMSigned(String fileName) {
        // Unlike isDeployerSigned, this method turns exceptions into false.
        try {
            return UMCertificateUtil.getInstance().verifyPatchFromKeyStore(fileName);
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "PPM signature verification failed: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Checks if the deployer build is compatible with the given RC IDs.
     *
     * @param rcIDs The RC IDs to check compatibility against.
     * @return A map containing the list of not compatible RC IDs and the comma-separated compatible RC IDs.
     */
    private Map isPPMCompatible(String rcIDs) {
        // If the deployer properties have no DEPLOYER_BUILD_NO, no ID lands in either list.
        List<String> notCompatibleRCs = new ArrayList<>(); // List to hold RC IDs that are not compatible
        List<String> compatibleRCs = new ArrayList<>(); // List to hold RC IDs that are compatible
        Logger.getLogger("rcout").log(Level.INFO, "Checking PPM compatibility for RC IDs: " + rcIDs);
        Properties deployerProps = RCDeploymentManager.getInstance().getDeployerProps();
        Logger.getLogger("rcout").log(Level.INFO, "Deployer properties: " + deployerProps);
        String[] rcIDArray = rcIDs.split(",");
        String updatedRCIDs = "";
        for (String rcID : rcIDArray) {
            try {
                if (deployerProps != null && deployerProps.getProperty("DEPLOYER_BUILD_NO") != null) {
                    long buildNumber = Long.parseLong(deployerProps.getProperty("DEPLOYER_BUILD_NO"));
                    RemoteCollector rc = RemoteCollectorHandler.getInstance().getRemoteCollectorforID(rcID);
                    // Log the current RC ID being checked
                    Logger.getLogger("rcout").log(Level.INFO, "Checking RC ID: " + rcID + " with build number: " + (rc != null ? rc.getBuildNumber() : "null"));
                    // Check if the current RC ID is compatible with the deployer build number
                    if (rc != null && rc.getBuildNumber() >= buildNumber) {
                        // If not compatible, add to the not compatible list
                        notCompatibleRCs.add(rcID);
                    } else {
                        // If compatible, add to the compatible list
                        compatibleRCs.add(rcID);
                    }

                }
            } catch (Exception e) {
                // Log any exceptions that occur during processing
                Logger.getLogger("rcout").log(Level.SEVERE, "Error while getting PPM build number: " + e.getMessage(), e);
            }
        }
        // updatedRCIDs is not assigned in the loop, so this always takes the else branch. The
        // result uses compatibleRCs instead.
        if (!updatedRCIDs.equals("")) {
            updatedRCIDs = updatedRCIDs.substring(0, updatedRCIDs.length() - 1);
            rcIDs = updatedRCIDs;
        } else {
            rcIDs = "";
        }
        Logger.getLogger("rcout").log(Level.INFO, "PPM compatibility check completed. Not compatible RC IDs: " + notCompatibleRCs);
        Logger.getLogger("rcout").log(Level.INFO, "PPM compatibility check completed. Compatible RC IDs: " + compatibleRCs);
        Map<String, Object> result = new HashMap<>();
        result.put("notCompatibleRCs", notCompatibleRCs);
        // "compatibleRCIDs" is a comma-joined string, e.g. "4,7". "notCompatibleRCs" is a List.
        result.put("compatibleRCIDs", String.join(",", compatibleRCs)); // Join compatible RC IDs with comma
        return result;
    }

    /**
     * Checks if the previous upgrade is in progress for the given RC IDs.
     *
     * @param rcIDs The RC IDs to check.
     * @return A list of RC IDs that are not allowed to upload PPM.
     */
    public List<String> allowUploadPPMForRC(String rcIDs) {
        Logger.getLogger("rcout").log(Level.INFO, "Checking if previous upgrade is in progress for RC IDs: " + rcIDs);
        List<String> notAllowedRCs = new ArrayList<>(); // List to hold RC IDs that are not allowed to upload PPM
        // A null or empty input returns an empty list.
        if (rcIDs != null && !rcIDs.equals("")) {
            try {
                Map<Long, Properties> pollerDetails = getUpgradePollerDetails();
                Logger.getLogger("rcout").log(Level.INFO, "Poller details: " + pollerDetails);
                for (String rcID : rcIDs.split(",")) {
                    // IDs with no deployment row are allowed.
                    Properties props = pollerDetails.get(Long.parseLong(rcID));
                    if (props != null && props.get("STATUS") != null) {
                        // A database error leaves the list empty, which allows every ID.
                        int currStatus = Integer.parseInt(props.getProperty("STATUS", "0"));
                        if (currStatus > 50) {
                            // A status greater than 50 indicates a previous upgrade is in progress
                            Logger.getLogger("rcout").log(Level.INFO, "Previous upgrade is in progress for RC ID: " + rcID + ", current status: " + currStatus);
                            notAllowedRCs.add(rcID);
                        }
                    }
                }
            } catch (DataAccessException e) {
                Logger.getLogger("rcout").log(Level.SEVERE, "Error while checking previous upgrade status: " + e.getMessage(), e);
            }
            return notAllowedRCs;
        }
        return notAllowedRCs;
    }

    /**
     * Checks if the previous upgrade is in progress for the given RC IDs.
     *
     * @param rcIDs The RC IDs to check.
     * @return A list of RC IDs that are not allowed to upgrade.
     */
    public List<String> allowUpgradeForRC(String rcIDs) {
        Logger.getLogger("rcout").log(Level.INFO, "Checking if previous upgrade is in progress for RC IDs: " + rcIDs);
        List<String> notAllowedRCs = new ArrayList<>(); // List to hold RC IDs that are not allowed to upgrade
        // Unlike allowUploadPPMForRC, rcIDs must not be null here.
        try {
            Map<Long, Properties> pollerDetails = getUpgradePollerDetails();
            for (String rcID : rcIDs.split(",")) {
                // IDs with no deployment row or no STATUS are allowed. Every other status except
                // 12 blocks the upgrade.
                Properties props = pollerDetails.get(Long.parseLong(rcID));
                if (props != null && props.get("STATUS") != null) {
                    int currStatus = Integer.parseInt(props.getProperty("STATUS", "0"));
                    if (currStatus != 12) { // Status 12 indicates the collector is ready for upgrade
                        Logger.getLogger("rcout").log(Level.INFO, "Previous upgrade is in progress for RC ID: " + rcID + ", current status: " + currStatus);
                        notAllowedRCs.add(rcID);
                    }
                }
            }

        } catch (DataAccessException e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Error while checking previous upgrade status: " + e.getMessage(), e);
        }
        return notAllowedRCs;

    }


}
