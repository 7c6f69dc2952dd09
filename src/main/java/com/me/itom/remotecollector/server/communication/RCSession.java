/*
 * Holds one sensor's outgoing traffic to its remote collector: data containers queued in a
 * disk-backed batch buffer, and files packed as zip archives in a per-sensor directory. Producers
 * call sendDataToRemoteCollector or sendFileToRemoteCollector. A sender reads the head with
 * getStoredData or getStoredFile, sends it, and then removes it with deleteData or deleteFile, so
 * an item stays queued until that delete. waitForData lets the sender sleep until new data is
 * added or 30 s pass, and setStatus turns acceptance of priority-0 data on or off.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.nms.util.PureUtils;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RCSession {

    private BatchBuffer buffer = null;
    private Object lockObject = new Object();
    private String sensorId = "";
    /**
     * Synchronized because producers append while the sender reads and removes the head. Appends
     * go to the end and removals come from index 0.
     */
    private List<String> zipFiles = Collections.synchronizedList(new ArrayList<>());
    /**
     * When false, sendDataToRemoteCollector refuses only containers with priority 0; other
     * priorities are still queued.
     */
    private boolean status = true;
    String fileDir = null;

    private static final long MAX_SOURCE_FILE_SIZE = 150 * 1024 * 1024; // 150 MB

    public RCSession(String sensorID) {
        sensorId = sensorID;
        String rc_data_out_dir = FileHandler.getFilePath("rc_outgoing_data" + File.separator + sensorID);
        fileDir = FileHandler.getFilePath("rc_outgoing_files" + File.separator + sensorId);
        FileHandler fileHandler = new FileHandler(fileDir);
        try {
            fileHandler.mkdirs();
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "Failed to create directories for fileDir: " + fileDir, e);
        }
        // Zips left in the directory are queued again, so files that were never deleted are
        // retried when the session is created anew.
        File[] files = (File[]) fileHandler.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".zip")) {
                zipFiles.add(file.getAbsolutePath());
            }
        }
        FileHandler handler = new FileHandler(rc_data_out_dir);
        try{
        if (!handler.exists()){
        	handler.mkdirs();
        }
        }catch(Exception e){
        	Logger.getLogger("rcout").log(Level.SEVERE, "Failed to create directories for rc_data_out_dir: " + rc_data_out_dir);
        	e.printStackTrace();
        }
        buffer = new BatchBuffer(rc_data_out_dir, 5);
    }

    public boolean sendDataToRemoteCollector(DataContainer data, int moduleID) {
        data.setNotificationType(moduleID);
        data.setSensorID(sensorId);
       
        // sensorId must parse as a long; a non-numeric ID makes Long.valueOf throw
        // NumberFormatException.
        String encryptKeyID = String.valueOf(CommonUtil.getInstance().getLatestServerEncryptionKeyID(Long.valueOf(sensorId).longValue()));
        data.performDataEncryptionIfNeeded(encryptKeyID);
        // The encryption step comes before this check, so a refused container has still gone
        // through performDataEncryptionIfNeeded.
        if (data.getDataPriority() == 0 && !status) {
            Logger.getLogger("rcout").log(Level.INFO, "sendDataToRemoteCollector :: Session is not active, data will not be sent");
            return false;
        }
        buffer.add(data);
        // Wakes any thread blocked in waitForData so it reads the new data without waiting out the
        // full 30 s.
        synchronized (lockObject) {
            lockObject.notifyAll();
        }
        return true;
    }

    /**
     * Returns the next stored batch merged into a single container, or null if nothing is available
     * or the head batch could not be merged (it is dropped then).
     */
    public DataContainer getStoredData() {
        DataContainer dataObject = null;
        // transferData runs on each call before the share check. A disconnected network share
        // yields null before any batch is read.
        buffer.transferData();
        if(FileHandler.isNetworkShareDisconnected()){
            return null;
        }
        Vector nextBatch=buffer.getNextBatch();
        if(nextBatch !=null){
        // The batch is copied into a list and merged into one container. On success nothing here
        // removes it; the caller does that with deleteData after sending.
        List<DataContainer> data = new ArrayList(nextBatch);
        if (data!= null&& !data.isEmpty()) {
            try {
                dataObject = DataContainerUtil.getDataContainer(data, "MERGE", "DATA_TRANSFER", "FRAMEWORK");
          
            } catch (NotSerializableException ex) {
                // Such a batch can never be merged; it is dropped so the batches behind it still go.
                Logger.getLogger("rcerr").log(Level.SEVERE, "getStoredData :: Dropping a batch that cannot be merged for sensor " + sensorId, ex);
                buffer.deleteFirst();
                return null;
            }
            dataObject.setSensorID(sensorId);
            dataObject.setDataPriority(-1);
        }
        }
        return dataObject;
    }

    /**
     * Method will add Thread to wait state for 30 seconds
     */
    public void waitForData() {
        synchronized (lockObject) {
            try {
                // Returns after 30 s, on a notify from sendDataToRemoteCollector, or on
                // interruption, which is ignored without restoring the interrupt flag.
                lockObject.wait(30000L);
            } catch (InterruptedException ex) {
            }
        }
    }

    public void deleteData() {
        buffer.deleteFirst();
    }

    /**
     * Returns false when zipping failed; the failure is logged. The caller's Properties object
     * gets notificationType overwritten.
     */
    protected boolean sendFileToRemoteCollector(String filePath, int moduleID, Properties properties) {
        try {
            if (properties == null) {
                Logger.getLogger("rcout").log(Level.SEVERE, "sendFileToRemoteCollector :: Properties object is null, initializing a new Properties object.");
                properties = new Properties();
            }
            // With moduleID 7, the properties entry in the zip holds notificationType=7.
            properties.setProperty("notificationType", String.valueOf(moduleID));
            // The name joins the sensor ID, the current milliseconds and the thread ID; for
            // example, sensor 12 on thread 5 gives 12_DATA_<millis>_5.zip, so two threads zipping
            // in the same millisecond still get distinct names.
            String zipPath = createZipWithFileAndProperties(filePath, sensorId + "_DATA_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId() + ".zip", properties);
            zipFiles.add(zipPath);
            Logger.getLogger("rcout").log(Level.SEVERE, "sendFileToRemoteCollector :: Added filePath to zipFiles list: ");
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "sendFileToRemoteCollector :: Exception occurred while processing filePath: " + filePath, e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private String createZipWithFileAndProperties(String sourceFilePath, String destFileName, Properties fileProps) throws IOException {
        Logger logger = Logger.getLogger("rcout");
        File sourceFile = new File(sourceFilePath);
        // The root check below appends a separator: with root /opt/app, the path /opt/app2/x.ppm
        // starts with /opt/app but not with /opt/app/, so it is rejected.
        File rootFile = new File(PureUtils.rootDir);

      // Validate that the canonical path of the source file is within the root directory
        if (!sourceFile.getCanonicalPath().startsWith(rootFile.getCanonicalPath() + File.separator)) {
            logger.log(Level.SEVERE, "createZipWithFileAndProperties :: File path is outside the root directory: " + sourceFilePath);
            throw new IOException("SecurityViolation: File path is outside the allowed root directory");
        }

        // Validate if the source file exists
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            logger.log(Level.SEVERE, "createZipWithFileAndProperties :: File does not exist or is not a normal file: " + sourceFilePath);
            throw new FileNotFoundException("File not found or invalid: " + sourceFilePath);
        }

        // Validate file size
        if (sourceFile.length() > MAX_SOURCE_FILE_SIZE) {
            // Reached when the length exceeds 150 * 1024 * 1024 = 157286400 bytes; nothing has
            // been written yet.
            logger.log(Level.SEVERE, "createZipWithFileAndProperties :: File too large to zip. Size: {0} bytes", sourceFile.length());
            throw new IOException("Source file exceeds maximum allowed size of 150MB");
        }

        // Validate destination file name
        if (destFileName.contains("..")) {
            logger.log(Level.SEVERE, "createZipWithFileAndProperties :: Destination file name contains invalid characters: {0}",destFileName);
            throw new IOException("Invalid destination file name: " + destFileName);
        }

        // Tested on the path as given and case-sensitively, so x.PPM is rejected.
        if(!(sourceFilePath.endsWith(".ppm") || sourceFilePath.endsWith(".zip"))){
            logger.log(Level.SEVERE, "createZipWithFileAndProperties :: files are not allowed to be zipped: {0}", sourceFilePath);
            throw new IOException("File not allowed to be zipped");
        }
            
        // Create zip file
        String zipFileName = fileDir + File.separator + destFileName;
        // Closing the ZipOutputStream at the end of the block finishes the archive. The path is
        // returned, and queued by the caller, only after that.
        try (FileOutputStream fos = new FileOutputStream(zipFileName);
                ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Add the file to the zip
            addFileToZip(zos, sourceFile, sourceFile.getName());

            // Add properties to the zip
            if (fileProps != null && !fileProps.isEmpty()) {
                // Only non-empty properties get an entry; a set coming from
                // sendFileToRemoteCollector always holds notificationType, so the entry is
                // written.
                addPropertiesToZip(zos, fileProps);
            }

            logger.log(Level.INFO, "createZipWithFileAndProperties :: Created zip file: {0}", zipFileName);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "createZipWithFileAndProperties :: Exception occurred during zipping", e);
            throw e;
        }

        return zipFileName;
    }

    private void addFileToZip(ZipOutputStream zos, File file, String fileName) throws IOException {
        // Validate if the file exists and is a normal file
        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException("File not found or is not a normal file: " + file.getCanonicalPath());
        }

        // Sanitize file name to prevent directory traversal attacks
        String safeFileName = fileName.replace("..", "").replace("\\", "/");

        // The entry name has every ".." removed and backslashes turned into forward slashes, so
        // a..b.ppm is stored as ab.ppm.
        try (FileInputStream fis = new FileInputStream(file)) {
            ZipEntry fileEntry = new ZipEntry(safeFileName);
            zos.putNextEntry(fileEntry);

            byte[] buffer = new byte[4096];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        }
    }

    private void addPropertiesToZip(ZipOutputStream zos, Properties fileProps) throws IOException {
        Logger.getLogger("rcout").log(Level.SEVERE, "File Properties to send the File: " +fileProps);
        ZipEntry propsEntry = new ZipEntry("fileProps.properties");
        zos.putNextEntry(propsEntry);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Properties are stored into a byte buffer first and then written as one block while
            // zos stays open; closing the ByteArrayOutputStream does not close zos.
            fileProps.store(baos, null);
            zos.write(baos.toByteArray());
        }
        zos.closeEntry();
    }

    public String getStoredFile() {
        // Peeks at the oldest zip without removing it, so repeated calls return the same path
        // until deleteFile runs.
        if (zipFiles.size() > 0) {
            Logger.getLogger("rcout").log(Level.FINE, "getStoredFile :: Returning the first file from zipFiles: " + zipFiles.get(0));
            return zipFiles.get(0);
        }
        return null;
    }

    public void deleteFile() {
        // Removes the head entry and deletes that file without comparing it to the path
        // getStoredFile returned, so it must follow a successful send of that same file.
        if (zipFiles.size() > 0) {
            FileHandler file = new FileHandler(zipFiles.remove(0));
            file.delete();
        }
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
