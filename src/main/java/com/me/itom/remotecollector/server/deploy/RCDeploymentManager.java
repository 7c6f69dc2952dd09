package com.me.itom.remotecollector.server.deploy;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.sensor.beans.SensorBean;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.fw.RCDBUtil;
import com.me.itom.remotecollector.server.fw.RemoteCollectorAdditionalPropHandler;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itom.remotecollector.server.model.RemoteCollector;
import com.me.itomagent.common.util.ZipHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The RCDeploymentManager class is responsible for managing the deployment of binaries
 * and configuration files to remote collectors.
 */
public class RCDeploymentManager {

    /**
     * Logger for logging information and error messages.
     */
    private static final Logger LOGGER = Logger.getLogger("rcout");

    /**
     * Singleton instance of RCDeploymentManager.
     */
    private static RCDeploymentManager instance = null;

    /**
     * Private constructor for RCDeploymentManager.
     * Initializes the RCBinariesDeployer and loads the properties file.
     */
    private RCDeploymentManager() {
        initialize();
    }

    /**
     * Returns the singleton instance of RCDeploymentManager.
     *
     * @return The singleton instance of RCDeploymentManager.
     */
    public static synchronized RCDeploymentManager getInstance() {
        // The method is synchronized so that concurrent first calls still create only one
        // instance, and initialize runs once per JVM.
        if (instance == null) {
            instance = new RCDeploymentManager();
        }
        return instance;
    }

    /**
     * Properties for the deployer.
     */
    private Properties deployerProps = new Properties();

    /**
     * Initialize the deployer by creating necessary directories and loading properties.
     */
    private void initialize() {
        try {
            // The folders are created before loading, so the unzip target exists. mkdirs results
            // are not checked here.
            Stream.of(RCDeployerConstants.DEPLOYER_BINARY_FOLDER, RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER, RCDeployerConstants.DEPLOYER_WINDOWS_BINARY_FOLDER, RCDeployerConstants.DEPLOYER_LINUX_BINARY_FOLDER)
                    .forEach(this::checkAndMkDirs);
            // Its IOException is logged and swallowed, so the constructor never fails.
            // deployerProps may stay empty until a later getDeployerProps call succeeds.
            loadDeployerBinariesDetails();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error initializing RCBinariesDeployer", e);
        }
    }

    /**
     * Check if a directory exists, and create it if it doesn't.
     *
     * @param path The path of the directory to check and create.
     */
    private void checkAndMkDirs(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Loads deployer binaries details from a Conf.properties file.
     *
     * @throws IOException If an I/O error occurs while loading properties.
     */
    private void loadDeployerBinariesDetails() throws IOException {
        LOGGER.log(Level.INFO, "Loading deployer binaries details.");
        // Conf.properties serves as the sign that the binary pack has already been unpacked. The
        // archive is unzipped only when that file is missing.
        File deployerFile = new File(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "Conf.properties");
        if (!deployerFile.exists()) {
            if(!new File(RCDeployerConstants.DEPLOYER_BINARY_FILE).exists()) {
                LOGGER.log(Level.SEVERE, "Deployer binary file not found: " + RCDeployerConstants.DEPLOYER_BINARY_FILE);
                return;
            }
            LOGGER.log(Level.INFO, "Unzipping binary file: " + RCDeployerConstants.DEPLOYER_BINARY_FILE);
            ZipHandler.getInstance().unZipFiles(new File(RCDeployerConstants.DEPLOYER_BINARY_FILE),new File(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER));
        }
        // This is checked again after unzipping because the archive itself may not contain
        // Conf.properties.
        if (!deployerFile.exists()) {
            LOGGER.log(Level.SEVERE, "Deployer properties file not found: " + deployerFile.getAbsolutePath());
            return;
        }
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(deployerFile)) {
            prop.load(fis);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error loading deployer properties file", e);
            return;
        }
        String deployerBuild = prop.getProperty("BUILD_NO");
        String deployerType = prop.getProperty("DEPLOYER_TYPE");
        // Both keys are required. On this or any earlier return, deployerProps is not cleared, so
        // values from an earlier successful load are kept.
        if (deployerBuild == null || deployerType == null) {
            LOGGER.log(Level.SEVERE, "Deployer properties file is missing required properties: BUILD_NO or DEPLOYER_TYPE");
            return;
        }
        // BUILD_NO is stored under the key DEPLOYER_BUILD_NO, which is the name formInstallProps
        // reads.
        deployerProps.setProperty("DEPLOYER_BUILD_NO", deployerBuild);
        deployerProps.setProperty("DEPLOYER_TYPE", deployerType);
        LOGGER.log(Level.INFO, "Deployer binaries details loaded: " + deployerProps);
    }

    /**
     * Returns the properties for the deployer.
     *
     * @return The properties for the deployer.
     */
    public Properties getDeployerProps() {
        try {
            // The file is re-read on every call so that a newly unpacked pack is picked up. The
            // returned object is the shared field itself, not a copy.
            loadDeployerBinariesDetails();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error loading deployer binaries details", e);
        }
        return deployerProps;
    }

    /**
     * Unpacks the received deployer pack and sends it to the remote collectors
     * listed in its File.properties.
     *
     * If any exception occurs, the deployer status of those remote collectors
     * is updated to the failure status in the database.
     */
    public void checkAndSendDeployerPackToRemoteCollectors() {
        // This starts as "" so the catch block always has a value to pass. If File.properties has
        // no rcIDs key, getProperty returns null, the split in sendDeployerToRemoteCollector
        // throws, and control lands in the catch.
        String rcIDs = "";
        try {
            performFileMovement();
            Properties fileProps = loadFileProps();
            LOGGER.log(Level.SEVERE, "File properties: " + fileProps);

            rcIDs = fileProps.getProperty("rcIDs");
            // Status 102 is written for every listed collector before any sending starts.
            // sendDeployerToRemoteCollector then writes 201 per collector. On failure the catch
            // writes 11 for the whole list, including collectors that had already reached 201.
            RCDeployerDBUtil.getInstance().updateDeployerStatus(102, (rcIDs));
            sendDeployerToRemoteCollector(rcIDs);
        } catch (Exception e) {
            RCDeployerDBUtil.getInstance().updateDeployerStatus(11, (rcIDs));
            LOGGER.log(Level.SEVERE, "Error sending deployer to LiteProbe", e);
        }
    }

    /**
     * Moves the downloaded deployment package to the right folder
     *
     * @throws IOException if unzipping the package fails
     */
    private void performFileMovement() throws IOException {
        LOGGER.log(Level.INFO, "Starting to create separate deployment folders.");
        LOGGER.log(Level.INFO, "Unzipping binary file: " + RCDeployerConstants.DEPLOYER_BINARY_FILE);
        // Both archives extract into the same unzip folder. The .ppm files moved below are
        // expected to be found there afterwards.
        ZipHandler.getInstance().unZipFiles(new File(RCDeployerConstants.DEPLOYER_BINARY_FILE),new File(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER));
        LOGGER.log(Level.INFO, "Unzipping setup zip: " + RCDeployerConstants.DEPLOYER_SETUP_ZIP);
        ZipHandler.getInstance().unZipFiles(new File(RCDeployerConstants.DEPLOYER_SETUP_ZIP),new File(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER));
        LOGGER.log(Level.INFO, "Moving Windows zip file to: " + RCDeployerConstants.DEPLOYER_WINDOWS_BINARY_FOLDER);
        // moveFile only logs when a source is missing. A missing .ppm shows up later only as a
        // "File not found" log in copyFile, not as an exception.
        moveFile(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "windows.ppm",RCDeployerConstants.DEPLOYER_WINDOWS_BINARY_FOLDER + File.separator + "windows.ppm");
        LOGGER.log(Level.INFO, "Moving Linux zip file to: " + RCDeployerConstants.DEPLOYER_LINUX_BINARY_FOLDER);
        moveFile(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "linux.ppm",RCDeployerConstants.DEPLOYER_LINUX_BINARY_FOLDER + File.separator + "linux.ppm");
        LOGGER.log(Level.INFO, "Finished creating separate deployment folders.");
    }

    /**
     * Loads the properties file containing the list of remote collector IDs that
     * the deployer should be sent to.
     *
     * @return A Properties object containing the properties from the File.properties file
     */
    private Properties loadFileProps() {
        Properties fileProps = new Properties();
        try (FileInputStream fis = new FileInputStream(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "File.properties")) {
            // Any failure, such as a missing File.properties, yields empty Properties rather than
            // an exception.
            fileProps.load(fis);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error loading file properties", e);
        }
        return fileProps;
    }

    /**
     * Move a file from one location to another.
     *
     * @param sourceFilePath The full path of the source file.
     * @param destinationFilePath The full path of the destination file.
     * @throws IOException if the file cannot be moved
     */
    private void moveFile(String sourceFilePath, String destinationFilePath) throws IOException {
        File file = new File(sourceFilePath);
        File parentDir = new File(destinationFilePath).getParentFile();
        // The parent folder is created first because the move does not create missing directories.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (file.exists()) {
            // REPLACE_EXISTING overwrites the .ppm left by an earlier pack, on every platform.
            java.nio.file.Files.move(file.toPath(), java.nio.file.Paths.get(destinationFilePath), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            LOGGER.log(Level.SEVERE, "File not found: " + sourceFilePath);
        }
    }

    /**
     * Copies a file from one location to another.
     *
     * @param sourceFilePath the full path of the file to be copied
     * @param destinationFilePath the full path where the file should be copied
     * @throws IOException if an I/O error occurs during the copy operation
     */
    private void copyFile(String sourceFilePath, String destinationFilePath) throws IOException {
        File file = new File(sourceFilePath);
        File parentDir = new File(destinationFilePath).getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // A missing source is only logged, so the caller goes on to send whatever is at the
        // destination path.
        if (file.exists()) {
            // REPLACE_EXISTING overwrites a setup.ppm left in the per-collector folder by an
            // earlier run.
            java.nio.file.Files.copy(java.nio.file.Paths.get(sourceFilePath), java.nio.file.Paths.get(destinationFilePath), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            LOGGER.log(Level.SEVERE, "File not found: " + sourceFilePath);
        }
    }

    /**
     * Sends the deployer packs to the given remote collectors.
     *
     * @param remoteCollectorIDs A comma-separated string of remote collector IDs.
     * @throws IOException if there is an error during the deployment process.
     */
    public void sendDeployerToRemoteCollector(String remoteCollectorIDs) throws IOException {
        // Entries are not trimmed. Each one is used as given for the lookup, and in the status
        // update at the end of the loop it must parse as a long. An empty input gives a single
        // empty entry.
        for(String remoteCollectorID : remoteCollectorIDs.split(",")) {
            LOGGER.log(Level.INFO, "Sending Certificate to LiteProbe for remoteCollector: " + remoteCollectorID);
            // The certificate goes out before the pack for every collector. sendCertToRC throws
            // when cert.zip is missing, which ends the loop, so later collectors in the list are
            // not processed.
            sendCertToRC(remoteCollectorID);
            LOGGER.log(Level.INFO, "Sending deployer to LiteProbe for remoteCollector: " + remoteCollectorID);
            RemoteCollector remoteCollector = RemoteCollectorHandler.getInstance().getRemoteCollectorforID(remoteCollectorID);
            LOGGER.log(Level.INFO, "LiteProbe details: Name=" + remoteCollector.getRemoteCollectorName() + ", OS=" + remoteCollector.getOs());
            // The match is case-sensitive on the "Win" prefix. Any other OS string, including
            // lowercase "win", takes the Linux path.
            boolean isWindows = remoteCollector.getOs().startsWith("Win");
            if (isWindows) {
                LOGGER.log(Level.INFO, "Detected Windows OS for LiteProbe: " + remoteCollector.getRemoteCollectorName());
                constructWindowsZipFileForRemoteCollector(remoteCollector);
            } else {
                LOGGER.log(Level.INFO, "Detected non-Windows OS for LiteProbe: " + remoteCollector.getRemoteCollectorName());
                constructLinuxZipFileForRemoteCollector(remoteCollector);
            }
            // Status 201 is written only after this collector's certificate and pack sends have
            // both returned without an exception.
            RCDeployerDBUtil.getInstance().updateDeployerStatus(201, Long.parseLong(remoteCollectorID));
        }
    }

    /**
     * Constructs the zip file for the given remote collector and sends it to the remote collector.
     *
     * @param remoteCollector The remote collector for which to construct the Windows zip file.
     * @throws IOException if there is an error during the zip file construction or transfer.
     */
    private void constructWindowsZipFileForRemoteCollector(RemoteCollector remoteCollector) throws IOException {
        LOGGER.log(Level.INFO, "Starting to construct Windows zip file for LiteProbe: " + remoteCollector.getRemoteCollectorName());
        String source = RCDeployerConstants.DEPLOYER_WINDOWS_BINARY_FOLDER + File.separator +"windows.ppm";
        // Both platforms use the file name setup.ppm, inside a folder named after the collector.
        String dest = RCDeployerConstants.RC_BINARY_FOLDER + File.separator + remoteCollector.getRemoteCollectorName() + File.separator +"setup.ppm";
        LOGGER.log(Level.INFO, "Source file: " + source);
        LOGGER.log(Level.INFO, "Destination file: " + dest);
        copyFile(source, dest);
        LOGGER.log(Level.INFO, "Moved file to destination.");
        Properties installProps = formInstallProps(remoteCollector);
        LOGGER.log(Level.INFO, "Formed installation properties: " + installProps);
        DataTransferAPIs.sendFileToRemoteCollectors(dest, 25002, String.valueOf(remoteCollector.getRemoteCollectorID()), installProps);
        LOGGER.log(Level.INFO, "Sent zip file to remoteCollectors for LiteProbe ID: " + remoteCollector.getRemoteCollectorID());
        // Remove the per-collector copy once it has been sent
        (new File(dest)).delete();
    }

    /**
     * Constructs the zip file for the given remote collector and sends it to the remote collector.
     *
     * @param remoteCollector The remote collector for which to construct the Linux zip file.
     * @throws IOException if there is an error during the zip file construction or transfer.
     */
    private void constructLinuxZipFileForRemoteCollector(RemoteCollector remoteCollector) throws IOException {
        LOGGER.log(Level.INFO, "Starting to construct Windows zip file for LiteProbe: " + remoteCollector.getRemoteCollectorName());
        String source = RCDeployerConstants.DEPLOYER_LINUX_BINARY_FOLDER + File.separator +"linux.ppm";
        String dest = RCDeployerConstants.RC_BINARY_FOLDER + File.separator + remoteCollector.getRemoteCollectorName() + File.separator +"setup.ppm";
        LOGGER.log(Level.INFO, "Source file: " + source);
        LOGGER.log(Level.INFO, "Destination file: " + dest);
        copyFile(source, dest);
        LOGGER.log(Level.INFO, "Moved file to destination.");
        Properties installProps = formInstallProps(remoteCollector);
        LOGGER.log(Level.INFO, "Formed installation properties: " + installProps);
        DataTransferAPIs.sendFileToRemoteCollectors(dest, 25002, String.valueOf(remoteCollector.getRemoteCollectorID()), installProps);
        LOGGER.log(Level.INFO, "Sent zip file to remoteCollectors for LiteProbe ID: " + remoteCollector.getRemoteCollectorID());
        // Remove the per-collector copy once it has been sent
        (new File(dest)).delete();
    }

    /**
     * Constructs the installation properties for the given remote collector.
     *
     * It retrieves various properties from the RemoteCollectorAdditionalPropHandler and RemoteCollector
     * and sets them in the returned properties.
     *
     * @param remoteCollector The remote collector for which to construct the installation properties.
     *
     * @return The constructed installation properties.
     */
    private Properties formInstallProps(RemoteCollector remoteCollector) {
        LOGGER.log(Level.INFO, "Forming installation properties for LiteProbe: " + remoteCollector.getRemoteCollectorName());
        Properties installProps = new Properties();
        // The ID for the additional-property lookups comes from the collector's name through
        // SensorBean, not from getRemoteCollectorID().
        long remoteCollectorID = SensorBean.getSensorIDForName(remoteCollector.getRemoteCollectorName());
        boolean isWindowsRC = remoteCollector.getOs().startsWith("Win");
        installProps.setProperty("installationLocation", RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "installationLocation"));
        LOGGER.log(Level.INFO, "Set installationLocation: " + installProps.getProperty("installationLocation"));
        installProps.setProperty("sensorType", String.valueOf(remoteCollector.getCollectorType()));
        LOGGER.log(Level.INFO, "Set sensorType: " + installProps.getProperty("sensorType"));
        installProps.setProperty("opmServerPort", RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "opmServerPort"));
        LOGGER.log(Level.INFO, "Set opmServerPort: " + installProps.getProperty("opmServerPort"));
        installProps.setProperty("opmServerName", RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "opmServerName"));
        LOGGER.log(Level.INFO, "Set opmServerName: " + installProps.getProperty("opmServerName"));
        installProps.setProperty("liteProbeName", remoteCollector.getRemoteCollectorName());
        LOGGER.log(Level.INFO, "Set liteProbeName: " + installProps.getProperty("liteProbeName"));
        // The field is initialized at declaration, so in practice this only refills it when
        // nothing has been loaded yet.
        if (deployerProps == null || deployerProps.isEmpty()) {
            getDeployerProps();
        }
        // The literal "3001" is used whenever no build number could be read from Conf.properties.
        installProps.setProperty("DEPLOYER_BUILD_NO", deployerProps.getProperty("DEPLOYER_BUILD_NO", "3001"));
        LOGGER.log(Level.INFO, "Set DEPLOYER_BUILD_NO: " + installProps.getProperty("DEPLOYER_BUILD_NO"));

        String proxyHost = RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "PROXY_HOST");
        // An empty value is replaced by the three-character text ' ' (quote, space, quote), so ""
        // becomes "' '". The proxy port, proxy user and Linux adapter below follow the same rule.
        installProps.setProperty("proxyHost", proxyHost.equals("") ? "' '" : proxyHost);
        LOGGER.log(Level.INFO, "Set proxyHost: " + installProps.getProperty("proxyHost"));

        String proxyPort = RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "PROXY_PORT");
        installProps.setProperty("proxyPort", proxyPort.equals("") ? "' '" : proxyPort);

        String proxyUser = RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "PROXY_USER");
        installProps.setProperty("proxyUser", proxyUser.equals("") ? "' '" : proxyUser);
        LOGGER.log(Level.INFO, "Set proxyUser: " + installProps.getProperty("proxyUser"));

        String networkAdapter = "";

        if (isWindowsRC) {
            // On Windows the adapter is kept only when ETHERNET_FULL splits into exactly two comma
            // parts, and the first part is trimmed: "A , B" gives "A". Any other shape leaves
            // NetworkAdapter unset, so it is absent rather than "' '" and the log below prints
            // null.
            String fullNetworkAdapter = RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "ETHERNET_FULL");
            String[] parts = fullNetworkAdapter.split(",");
            if (parts.length == 2) {
                installProps.setProperty("NetworkAdapter", parts[0].trim());
            }
        } else {
            // Non-Windows collectors take SENSOR_NIC as a whole, with the same empty-value
            // substitution as the proxy fields.
            networkAdapter = RemoteCollectorAdditionalPropHandler.getProperty(remoteCollectorID, "SENSOR_NIC");
            installProps.setProperty("NetworkAdapter", networkAdapter.equals("") ? "' '" : networkAdapter);
        }

        LOGGER.log(Level.INFO, "Set NetworkAdapter: " + installProps.getProperty("NetworkAdapter"));
        return installProps;
    }

    /**
     * Sends the deployer packs to the given remote collectors. If the
     * remote collector IDs are "ALL", it fetches all remote collectors
     * and sends the deployer to each of them.
     *
     * @param rcIds A comma-separated string of remote collector IDs or "ALL".
     */
    public void sendDeployerToRC(String rcIds) {
        // "ALL" is matched case-sensitively and expanded to every collector ID from the database.
        // With no collectors the join yields "", and the check below returns.
        if (rcIds.equals("ALL")) {
            LOGGER.log(Level.INFO, "Sending deployer to all remote collectors.");
            List<String> allRemoteCollectors = RCDBUtil.getInstance().getCollectorIdsAsStringArray();
            rcIds = String.join(",", allRemoteCollectors);
            LOGGER.log(Level.INFO, "All remote collectors: " + rcIds);
        }
        if (rcIds == null || rcIds.equals("")) {
            LOGGER.log(Level.WARNING, "No remote collector IDs provided for deployer sending.");
            return;
        }

        StringBuilder remoteCollectorIDs = new StringBuilder();
        List uploadNotAllowedRcs = RCDeployerDBUtil.getInstance().allowUploadPPMForRC(rcIds
        );
        String[] remoteCollectorIdArrays = rcIds.split(",");
        // IDs are compared as exact strings against the skip list, so " 7" does not match "7". The
        // result can be empty when every ID is skipped.
        String commaSeparatedList= Arrays.stream(remoteCollectorIdArrays).filter(id -> !uploadNotAllowedRcs.contains(id)).collect(Collectors.joining(","));
        remoteCollectorIDs.append(commaSeparatedList);
        if (commaSeparatedList.equals("")) {
            LOGGER.log(Level.WARNING, "Deployer sending skipped for every remote collector: {0}", uploadNotAllowedRcs);
            return;
        }

        // The upload is recorded only for the IDs that passed the filter, and before any sending.
        RCDeployerDBUtil.getInstance().deployerZipUploaded(remoteCollectorIDs.toString());
        LOGGER.log(Level.INFO, "sendDeployerToremoteCollector called with remoteCollectorIDs: {0} , skipped for remotecollectorIDs {1} ",new Object[]{remoteCollectorIDs.toString(), uploadNotAllowedRcs});
        Map<String, String> probeVSremoteCollectors = new HashMap<>();
        // In central mode the IDs are grouped by region before anything is sent. For example, IDs
        // 4,7,9 in regions R1,R2,R1 give {R1:"4,9", R2:"7"}. IDs keep their input order within a
        // region, but regions are visited in HashMap order.
        if (NmsUtil.isCentral) {
            String[] remoteCollectorIdArray = remoteCollectorIDs.toString().split(",");
            for (String remoteCollectorId : remoteCollectorIdArray) {
                LOGGER.log(Level.INFO, "Processing remoteCollectorId: " + remoteCollectorId);
                String regionID = RemoteCollectorHandler.getInstance().getRegionIDforRemoteCollectorID(Long.parseLong(remoteCollectorId));
                LOGGER.log(Level.INFO, "Retrieved region ID for remoteCollectorId " + remoteCollectorId + ": " + regionID);
                if (!probeVSremoteCollectors.containsKey(regionID)) {
                    probeVSremoteCollectors.put(regionID, remoteCollectorId);
                    LOGGER.log(Level.INFO, "Added new regionID to probeVSremoteCollectors: " + regionID);
                } else {
                    String remoteCollectors = probeVSremoteCollectors.get(regionID);
                    remoteCollectors += "," + remoteCollectorId;
                    probeVSremoteCollectors.put(regionID, remoteCollectors);
                    LOGGER.log(Level.INFO, "Updated remoteCollectors for regionID " + regionID + ": " + remoteCollectors);
                }
            }
        } else {
            LOGGER.log(Level.INFO, "NmsUtil is not central. Sending deployer to LiteProbe for remoteCollectorId: " + remoteCollectorIDs.toString());
            try {
                LOGGER.log(Level.INFO, "Moving Windows zip file to: " + RCDeployerConstants.DEPLOYER_WINDOWS_BINARY_FOLDER);
                // The unpacked .ppm files are moved into the per-OS folders before sending. If
                // they were already moved earlier, moveFile only logs "not found", and the copies
                // already in those folders are used.
                moveFile(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "windows.ppm", RCDeployerConstants.DEPLOYER_WINDOWS_BINARY_FOLDER + File.separator + "windows.ppm");
                LOGGER.log(Level.INFO, "Moving Linux zip file to: " + RCDeployerConstants.DEPLOYER_LINUX_BINARY_FOLDER);
                moveFile(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER + File.separator + "linux.ppm", RCDeployerConstants.DEPLOYER_LINUX_BINARY_FOLDER + File.separator + "linux.ppm");
                sendDeployerToRemoteCollector(remoteCollectorIDs.toString());
            } catch (IOException e) {
                RCDeployerDBUtil.getInstance().updateDeployerStatus(11, (remoteCollectorIDs.toString()));
                LOGGER.log(Level.SEVERE, "Error sending deployer to LiteProbe for remoteCollectorId: " + remoteCollectorIDs.toString(), e);
            }
        }

        if (NmsUtil.isCentral) {
            LOGGER.log(Level.INFO, "NmsUtil is central. Sending files to regions.");
            probeVSremoteCollectors.forEach((k, v) -> {
                LOGGER.log(Level.INFO, "Sending file to regionID: " + k + " with remoteCollectors: " + v);
                // The whole DEPLOYER_BINARY_FILE is sent once per region, not the per-OS .ppm
                // files. The region's collector IDs travel in its rcIDs property.
                sendFileToRegion(k, v);
                for (String collectorID : v.split(",")) {
                    RCDeployerDBUtil.getInstance().updateDeployerStatus(100, Long.parseLong(collectorID));
                }
            });
        }
    }

    /**
     * Sends the certificate file to the specified remote collectors.
     *
     * @param rcIDs A comma-separated string of remote collector IDs.
     * @throws IOException if there is an error during the certificate file transfer.
     *
     * This method checks if the certificate zip file exists in the specified folder.
     * If the file does not exist, it throws an IOException. Otherwise, it sets the
     * file type to "Certificate" and sends the file to the remote collector using
     * the `DataTransferAPIs.sendFileToRemoteCollectors` method.
     */
    public void sendCertToRC(String rcIDs) throws IOException {
        File certZip = new File(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "cert.zip");
        // This throws rather than only logging, so callers stop before sending a pack without a
        // certificate.
        if (!certZip.exists()) {
            LOGGER.log(Level.SEVERE, "Certificate zip file not found: " + certZip.getAbsolutePath());
            throw new IOException("Certificate zip file not found");
        }
        Properties fileProps = new Properties();
        // The key here is "fileType", while sendFileToRegion uses "filetype". Properties keys are
        // case-sensitive.
        fileProps.setProperty("fileType", "Certificate");
        DataTransferAPIs.sendFileToRemoteCollectors(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "cert.zip", 25002, rcIDs, fileProps);
    }

    /**
     * Copies the certificate files to the certificate folder and then hands them
     * on through {@link #sendCertFileToRegion()}.
     *
     * @throws IOException if there is an error during the certificate file transfer.
     */
    public void sendCertToRC() throws IOException {
        // The copy must come first. The central branch sends files out of RC_CERT_FOLDER, and the
        // non-central branch zips that same folder.
        copyCertFiles();
        sendCertFileToRegion();
    }

    /**
     * Copies the certificate files (manageengine.keystore and um_instance.config) to the
     * specified folder (RCDeployerConstants.RC_CERT_FOLDER).
     *
     * @throws IOException if there is an error during the file copy operation.
     */
    private void copyCertFiles() throws IOException {
        if (!new File(RCDeployerConstants.RC_CERT_FOLDER).exists()) {
            new File(RCDeployerConstants.RC_CERT_FOLDER).mkdirs();
        }
        LOGGER.log(Level.INFO, "UMCertificateUtil.moveFiles() :: Going to move [ {0} ] to [ {1} ] directory", new Object[]{FileConstants.MANAGEENGINE_KEYSTORE, RCDeployerConstants.RC_CERT_FOLDER});
        // REPLACE_EXISTING lets a refreshed source overwrite the previous copy. A missing source
        // throws NoSuchFileException, an IOException, so the second copy is then skipped.
        java.nio.file.Files.copy(java.nio.file.Paths.get(FileConstants.MANAGEENGINE_KEYSTORE), java.nio.file.Paths.get(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "manageengine.keystore"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "UMCertificateUtil.moveFiles() :: Going to move [ {0} ] to [ {1} ] directory", new Object[]{FileConstants.UM_INSTANCE_CONFIG, RCDeployerConstants.RC_CERT_FOLDER});
        java.nio.file.Files.copy(java.nio.file.Paths.get(FileConstants.UM_INSTANCE_CONFIG), java.nio.file.Paths.get(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "um_instance.config"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Start deployment to remote collectors based on the given remote collector IDs.
     * If the remote collector IDs are "ALL", it fetches all remote collectors and
     * sends the deployer to each of them.
     *
     * @param remoteCollectorIDs A comma-separated string of remote collector IDs or "ALL".
     */
    public void startDeploymentToRemoteCollectors(String remoteCollectorIDs) {
        if (remoteCollectorIDs.equals("ALL")) {
            LOGGER.log(Level.INFO, "Sending deployer to all remote collectors.");
            List<String> allRemoteCollectors = RCDBUtil.getInstance().getCollectorIdsAsStringArray();
            remoteCollectorIDs = String.join(",", allRemoteCollectors);
            LOGGER.log(Level.INFO, "All remote collectors: " + remoteCollectorIDs);
        }
        LOGGER.log(Level.INFO, "startDeploymentToremoteCollector called with remoteCollectorIDs: " + remoteCollectorIDs);
        String[] remoteCollectorIdArray = remoteCollectorIDs.split(",");
        Map<String, String> probeVSremoteCollectors = new HashMap<>();
        for (String remoteCollectorId : remoteCollectorIdArray) {
            LOGGER.log(Level.INFO, "Processing remoteCollectorId: " + remoteCollectorId);
            // Outside central mode each collector is told to start right away. In central mode the
            // IDs are only grouped here and are sent once per region below.
            if (NmsUtil.isCentral) {
                String regionID = RemoteCollectorHandler.getInstance().getRegionIDforRemoteCollectorID(Long.parseLong(remoteCollectorId));
                LOGGER.log(Level.INFO, "Retrieved region ID for remoteCollectorId " + remoteCollectorId + ": " + regionID);
                if (!probeVSremoteCollectors.containsKey(regionID)) {
                    probeVSremoteCollectors.put(regionID, remoteCollectorId);
                    LOGGER.log(Level.INFO, "Added new regionID to probeVSremoteCollectors: " + regionID);
                } else {
                    String remoteCollectors = probeVSremoteCollectors.get(regionID);
                    remoteCollectors += "," + remoteCollectorId;
                    probeVSremoteCollectors.put(regionID, remoteCollectors);
                    LOGGER.log(Level.INFO, "Updated remoteCollectors for regionID " + regionID + ": " + remoteCollectors);
                }
            } else {
                LOGGER.log(Level.INFO, "NmsUtil is not central. Starting deployment in remoteCollector for remoteCollectorId: " + remoteCollectorId);
                startDeploymentInRC(remoteCollectorId);
            }
        }
        if (NmsUtil.isCentral) {
            LOGGER.log(Level.INFO, "NmsUtil is central. Starting deployment in regions.");
            probeVSremoteCollectors.forEach((k, v) -> {
                LOGGER.log(Level.INFO, "Starting deployment for regionID: " + k + " with remoteCollectors: " + v);
                try {
                    // The data object wraps the comma-separated ID string for that region.
                    DataObject dObj = DataObjectUtil.getDataObject(v);
                    Properties properties = new Properties();
                    properties.setProperty("configType", "Deployment");
                    dObj.setUserProperties(properties);
                    ITOMEEDataTransfer.getInstance().sendData(k, dObj, 416);
                    LOGGER.log(Level.INFO, "Data sent to regionID: " + k);
                } catch (NotSerializableException e) {
                    LOGGER.log(Level.SEVERE, "Error serializing data for regionID: " + k, e);
                }
            });
        }
    }

    /*
     * Starts deployment in the specified remote collector.
     *
     * @param pollerID The ID of the remote collector to start deployment in.
     */
    public void startDeploymentInRC(String pollerID) {
        LOGGER.log(Level.INFO, "startDeploymentInPoller called with pollerID: " + pollerID);
        LOGGER.log(Level.INFO, "Starting deployment in poller: " + pollerID);
        // This local variable hides the deployerProps field. It holds only the DEPLOY=START
        // command and the allowed-file lists, not the build details.
        Properties deployerProps = formDeployerProps();
        LOGGER.log(Level.INFO, "Formed deployer properties: " + deployerProps);
        try {
            DataTransferAPIs.sendData(deployerProps, 10, 1, "POLLERS", "DEPLOY", "FRAMEWORK",pollerID);
            LOGGER.log(Level.INFO, "Deployer properties sent to poller: " + pollerID);
        } catch (NotSerializableException e) {
            LOGGER.log(Level.SEVERE, "Error sending deployer properties to poller: " + pollerID, e);
        }
    }

    /**
     * Forms the properties that tell a remote collector to start deployment,
     * including the files allowed in the Windows and Linux packs.
     *
     * @return Properties object with the deploy command and the allowed file lists.
     */
    public Properties formDeployerProps(){
        LOGGER.log(Level.INFO, "formDeployerProps called.");
        Properties toBeReturned = new Properties();
        toBeReturned.setProperty("DEPLOY","START");
        List<String> windowsAllowedFiles  = Arrays.asList(
                "backup.bat",
                "installer.bat",
                "isFolderLocked.bat",
                "issFileupdator.bat",
                "setup_NPS.iss",
                "setup_Poller.iss",
                "META-INF/MANIFEST.MF",
                "META-INF/TE-DFC99.RSA",
                "META-INF/TE-DFC99.SF",
                "ManageEngine_RemoteCollector_64bit.exe",
                "META-INF/TE-1F905.RSA",
                "META-INF/TE-1F905.SF"
        );
        List<String> linuxAllowedFiles  = Arrays.asList(
                "backup.sh",
                "installer.sh",
                "isFolderLocked.sh",
                "installer_template.properties",
                "META-INF/MANIFEST.MF",
                "META-INF/TE-DFC99.RSA",
                "META-INF/TE-DFC99.SF",
                "ManageEngine_RemoteCollector_64bit.bin",
                "META-INF/TE-1F905.RSA",
                "META-INF/TE-1F905.SF"
        );
        // These go in with put, not setProperty, because the values are Lists. getProperty returns
        // null for non-String values and Properties.store fails on them, so the receiver must read
        // these keys with get(). Lists from Arrays.asList are serializable.
        toBeReturned.put("WINDOWS_ALLOWED_FILES", windowsAllowedFiles);
        toBeReturned.put("LINUX_ALLOWED_FILES", linuxAllowedFiles);
        LOGGER.log(Level.INFO, "Formed deployer properties: " + toBeReturned);
        return toBeReturned;
    }

    /**
     * Sends the deployer binaries to the specified region for the given remote collector IDs.
     *
     * @param regionID The ID of the region to send the deployer binaries to.
     * @param pollers  The comma-separated list of remote collector IDs to send the deployer binaries for.
     */
    public void sendFileToRegion(String regionID, String pollers){
        List<String> sourceFiles = new ArrayList<>();
        sourceFiles.add(RCDeployerConstants.DEPLOYER_BINARY_FILE);
        Properties fileProps = new Properties();
        fileProps.setProperty("filetype", "deployer");
        fileProps.setProperty("FileName", "setup.ppm");
        fileProps.setProperty("rcIDs", pollers);
        String destFileName = "Upgrade";
        try {
            ITOMEEDataTransfer.getInstance().sendFileToRegion(sourceFiles,fileProps,destFileName,2,regionID,false);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error sending file to region: " + regionID + " for pollers: " + pollers, e);
            // A failed send marks every collector in this region's list with status 9.
            RCDeployerDBUtil.getInstance().updateDeployerStatus(9,pollers);
        }
    }

    /**
     * If the NMS is running in a central instance, this method sends the certificate files to the
     * regions. Otherwise it zips the certificate files into cert.zip in the local certificate folder.
     * In both cases cert.zip is then added to the file integrity whitelist.
     *
     * @throws IOException if there is an error during the certificate file transfer.
     */
    public void sendCertFileToRegion() throws IOException {
        if (NmsUtil.isCentral) {
            List<String> sourceFiles = new ArrayList<>();
            sourceFiles.add(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "manageengine.keystore");
            sourceFiles.add(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "um_instance.config");
            Properties fileProps = new Properties();
            fileProps.setProperty("filetype","certificate");
            fileProps.setProperty("FileName","cert.zip");
            String destFileName = "RCCertificate";
            ITOMEEDataTransfer.getInstance().sendFileToRegion(sourceFiles,fileProps,destFileName,2,null,false);
        } else {
            (new File(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "cert.zip")).delete();
            // The old cert.zip is deleted first because the whole cert folder is zipped, and the
            // new archive is written into RC_FOLDER and then moved back. Zipping straight into the
            // cert folder would put the archive inside itself.
            ZipHandler.getInstance().zipFiles(new File(RCDeployerConstants.RC_CERT_FOLDER),"cert.zip",new File(RCDeployerConstants.RC_FOLDER),null,1);
            java.nio.file.Files.move(java.nio.file.Paths.get(RCDeployerConstants.RC_FOLDER + File.separator + "cert.zip"),java.nio.file.Paths.get(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "cert.zip"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // This runs in both modes. In central mode cert.zip is not rebuilt locally by this method.
        addToFileIntegrityWhiteList("cert.zip");
    }

    /**
     * Cancel the deployment process for the given remote collector IDs.
     * If the remote collector IDs are "ALL", it fetches all remote collectors
     * and cancels the deployment for each of them.
     *
     * @param remoteCollectorIDs A comma-separated string of remote collector IDs or "ALL".
     */
    public void cancelDeploymentToRemoteCollectors(String remoteCollectorIDs) {
        if (remoteCollectorIDs.equals("ALL")) {
            LOGGER.log(Level.INFO, "Cancelling deployment for all remote collectors.");
            List<String> allRemoteCollectors = RCDBUtil.getInstance().getCollectorIdsAsStringArray();
            remoteCollectorIDs = String.join(",", allRemoteCollectors);
            LOGGER.log(Level.INFO, "All remote collectors: " + remoteCollectorIDs);
        }
        LOGGER.log(Level.INFO, "cancelDeploymentToRemoteCollectors called with remoteCollectorIDs: " + remoteCollectorIDs);
        // The local database is updated for every ID first. In central mode the same status is
        // then pushed to each region.
        RCDeployerDBUtil.getInstance().updateDeployerStatus(0, remoteCollectorIDs);
        if (NmsUtil.isCentral) {
            sendStatusToRegions(remoteCollectorIDs,0);
        }
    }

    /**
     * Sends the status of a deployment to all the regions which have the specified remote collectors.
     * <p>
     * The given remote collectors are grouped by region, and a status update query is sent to each region.
     * If there is an exception while forming the data object, it will be logged and the method will continue.
     * @param remoteCollectorIDs A comma-separated string of remote collector IDs to send the status for.
     * @param status The status to be sent to the regions.
     */
    private void sendStatusToRegions(String remoteCollectorIDs, int status) {
        LOGGER.log(Level.INFO, "Sending status to regions for remoteCollectorIDs: " + remoteCollectorIDs + ", status: " + status);
        String[] remoteCollectorIdArray = remoteCollectorIDs.split(",");
        Map<String, String> probeVSremoteCollectors = new HashMap<>();
        for (String remoteCollectorId : remoteCollectorIdArray) {
            LOGGER.log(Level.INFO, "Processing remoteCollectorId: " + remoteCollectorId);
            String regionID = RemoteCollectorHandler.getInstance().getRegionIDforRemoteCollectorID(Long.parseLong(remoteCollectorId));
            LOGGER.log(Level.INFO, "Retrieved region ID for remoteCollectorId " + remoteCollectorId + ": " + regionID);
            if (!probeVSremoteCollectors.containsKey(regionID)) {
                probeVSremoteCollectors.put(regionID, remoteCollectorId);
                LOGGER.log(Level.INFO, "Added new regionID to probeVSremoteCollectors: " + regionID);
            } else {
                String remoteCollectors = probeVSremoteCollectors.get(regionID);
                remoteCollectors += "," + remoteCollectorId;
                probeVSremoteCollectors.put(regionID, remoteCollectors);
                LOGGER.log(Level.INFO, "Updated remoteCollectors for regionID " + regionID + ": " + remoteCollectors);
            }
        }
        probeVSremoteCollectors.forEach((regionID, remoteCollectors) -> {
            LOGGER.log(Level.INFO, "Sending status to regionID: " + regionID + " with remoteCollectors: " + remoteCollectors);
            // Each region gets one update query covering all of its collectors.
            UpdateQuery uQuery = RCDeployerDBUtil.getInstance().getupdateStatusQuery(remoteCollectors,status);
            DataObject dObj = null;
            try {
                dObj = DataObjectUtil.getDataObject(uQuery);
                ITOMEEDataTransfer.getInstance().sendDataObj("updateQuery", dObj, 395, regionID,1, "RemoteCollector", "Deployer Status Update", "Cancel Deployment");
            } catch (NotSerializableException e) {
                LOGGER.log(Level.SEVERE, "Exception while forming dataObject ", e);
            }
            LOGGER.log(Level.INFO, "Status sent to regionID: " + regionID);
        });
    }

    /**
     * Add a file to the file integrity whitelist with the given file name.
     *
     * @param fileName the name of the file to add to the whitelist
     */
    public static void addToFileIntegrityWhiteList(String fileName) {
        try {
            JSONArray whitelistEntries = new JSONArray();
            JSONObject fileEntry = new JSONObject();
            fileEntry.put("fileName", fileName);
            // The whitelist entry always points at the NFAFiles/cert location, not at
            // RC_CERT_FOLDER. The checksum path is relative, while filePath starts with a
            // separator.
            fileEntry.put("filePath", File.separator+"NFAFiles"+File.separator+"cert");
            fileEntry.put("currentChecksum", WhitelistScanUtil.getInstance().getFileChecksum("NFAFiles" + File.separator + "cert" + File.separator + fileName));
            whitelistEntries.put(fileEntry);
            new WhitelistDao().addCustomFilesInDB(whitelistEntries, "Whitelisted", "System");
        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE, "Exception while adding file to whitelist: " + fileName, e);
        }
    }


}
