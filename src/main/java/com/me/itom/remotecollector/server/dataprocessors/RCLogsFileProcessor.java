/*
 * Receives log uploads from remote collectors, moves them into a per-collector folder under the
 * logs directory, and runs a daily job that prunes old files there. A single lazily created
 * instance does the setup when it is built: it registers itself for processing under 25001, builds
 * the scheduler held in a static field, and starts the cleanup job, so the scheduler exists before
 * startOldLogDeletion uses it. processFile looks up the collector's name from its ID, checks that
 * the target stays inside the logs directory, empties that folder and then moves the uploaded file
 * or directory tree into it.
 */
package com.me.itom.remotecollector.server.dataprocessors;

import com.adventnet.nms.util.FileConstants;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class RCLogsFileProcessor implements ModuleFileProcessorIfc {

    /**
     * Seven days, 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, measured back from the time each
     * cleanup run starts.
     */
    private static final long LOG_RETENTION_PERIOD_MS = 7 * 24 * 60 * 60 * 1000L;
    /**
     * The first cleanup runs 600,000 ms (10 minutes) after scheduling, and later runs follow every
     * 86,400,000 ms (24 hours).
     */
    private static final long INITIAL_DELAY_MS = 10 * 60 * 1000L;
    private static final long PERIOD_MS = 24 * 60 * 60 * 1000L;
    private static ScheduleManager scheduler = null;
    private static final Logger LOGGER = Logger.getLogger("rcout"); 
    /**
     * Any exception from registration or scheduling is caught, so getInstance still returns an
     * instance.
     */
    private RCLogsFileProcessor(){
        try {
            ModuleRegistryHandler.registerForProcessing(25001, this);
            scheduler= new ScheduleManager("RC_Log_file_cleanup",1);
            startOldLogDeletion();
        } catch (Exception ex) {
           
        }
    }
    
    private static RCLogsFileProcessor instance = null;
    
    /**
     * Synchronized, so concurrent first calls build, register and schedule only once.
     */
    public static synchronized RCLogsFileProcessor getInstance(){
        if(instance == null){
            instance = new RCLogsFileProcessor();
        }
        return instance;
    }

    @Override
    public Properties processFile(Properties fileProperties, String location) {
        String collectorID = fileProperties.getProperty("collectorID");
                
        File logsFolder = new File(FileConstants.LOGS_DIR); 
        // The folder is LOGS_DIR/RemoteCollector/<collector name>, built from the name and not the
        // ID.
        File rcLogsFolder= new File(logsFolder,"RemoteCollector"+File.separator+RemoteCollectorHandler.getInstance().getRemoteCollectorforID(collectorID).getRemoteCollectorName());
        
        try
        {   
            LOGGER.info("Received request for logs");
            // The collector name must not lead outside the logs directory
            if (!rcLogsFolder.getCanonicalPath().startsWith(logsFolder.getCanonicalPath() + File.separator )) {
                // Example: with logs at /opt/logs, the name ../../etc resolves to /opt/etc and is
                // rejected; the trailing separator also rejects a sibling such as /opt/logsX.
                Logger.getLogger("rcerr").log(Level.SEVERE, "Invalid logs folder path: " + rcLogsFolder.getCanonicalPath() + "It should be within the logs directory: " + logsFolder.getCanonicalPath());
                return null;
            }
            // Clearing the folder first means it holds only this upload, and any earlier logs for
            // the collector are removed.
            recreateDirectory(rcLogsFolder.toPath());
            Path source = java.nio.file.Paths.get(location);
            Path target = rcLogsFolder.toPath();
            if(Files.isDirectory(source)){
                try (Stream<Path> paths = Files.walk(source)) {
                    // Reverse order visits the deepest entries first, so files come before their
                    // parent directories. The source root relativizes to an empty path and maps to
                    // the target itself, which already exists.
                    paths.sorted(Comparator.reverseOrder())
                            .forEach(path -> {
                                try {
                                    LOGGER.log(Level.INFO, "Moving path: {0}", path);
                                    Path relativePath = source.relativize(path);
                                    Path destPath = target.resolve(relativePath);

                                    if (Files.isDirectory(path)) {
                                        if (!Files.exists(destPath)) {
                                            Files.createDirectories(destPath);
                                        }
                                    } else {
                                        // The parent is created here because, in this order, a
                                        // file is reached before its own directory entry.
                                        Files.createDirectories(destPath.getParent());
                                        Files.move(path, destPath, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                } catch (IOException ex) {
                                    // A failed entry is logged and the walk goes on with the rest.
                                    LOGGER.log(Level.SEVERE, "Failed moving: " + path, ex);
                                }
                            });
                }
                // Only emptied directories remain after the moves, and this removes them along
                // with the source root.
                deleteDirectory(source);
            }
            else{
                // A single uploaded file keeps its name inside the collector folder.
                Files.move(source, target.resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
            LOGGER.info("Logs moved successfully  ");
        }
        catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error while moving logs", e);
        }
        // Every path, including success, returns null.
        return null;
    }

    private static void recreateDirectory(Path dir) throws IOException {
        if (Files.exists(dir)) {
            deleteDirectory(dir);
        }
       
        Files.createDirectories(dir);
    }
    
    /**
     * Entries are deleted deepest first, so each directory is already empty when its turn comes. A
     * failed delete is printed and the rest continue. A missing directory is a no-op.
     */
    private static void deleteDirectory(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder())
                     .forEach(path -> {
                         try {
                             Files.delete(path);
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                     });
            }
        }
    }
    

    @Override
    public int getModuleID() {
        return 0;
    }

    @Override
    public void shutDown() {
    }
    
    public void startOldLogDeletion() {
        // Reads the static scheduler, which the constructor sets just before calling this.
        scheduler.scheduleAtFixedRate(this::deleteOldLogs, INITIAL_DELAY_MS, PERIOD_MS);
    }
    
    /**
     * Scans only the top level of LOGS_DIR/RemoteCollector and deletes regular files.
     * Subdirectories, including the per-collector folders that processFile fills, are skipped
     * together with their contents.
     */
    private void deleteOldLogs() {
        try {
            File logsDir = new File(FileConstants.LOGS_DIR+File.separator+"RemoteCollector");
            
            if (!logsDir.exists() || !logsDir.isDirectory()) {
                return;
            }
            
            // listFiles returns null on an I/O error, and the null check below covers that case.
            File[] logFiles = logsDir.listFiles();
            long currentTime = System.currentTimeMillis();
            long cutoffTime = currentTime - LOG_RETENTION_PERIOD_MS;
            
            if (logFiles != null) {
                for (File logFile : logFiles) {
                    // Example: with a cutoff of now − 604,800,000 ms, a file modified eight days
                    // ago is deleted and one modified six days ago is kept.
                    if (logFile.isFile() && logFile.lastModified() < cutoffTime) {
                        if (logFile.delete()) {
                            Logger.getLogger("rcout").log(Level.INFO, "Deleted old log file: " + logFile.getName());
                        } else {
                            Logger.getLogger("rcout").log(Level.WARNING, "Failed to delete old log file: " + logFile.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged here rather than thrown out of the scheduled task.
            Logger.getLogger("rcerr").log(Level.SEVERE, "Error while deleting old logs", e);
        }
    }
}
