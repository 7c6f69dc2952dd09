/*
 * Takes archived files received from remote collectors, unzips each, and hands its contents to the
 * module listener registered for the notification type read from the archive. A single poller
 * thread first queues every zip left under the incoming zip folder by a previous run, then takes
 * entries from processingQueue and runs each on a fixed worker pool. Files reported through
 * processFile while that startup scan runs are parked in incomingQueue and appended afterwards, so
 * leftovers are queued first. Each entry is a Properties with fileName, zipFileName and sensorID.
 * A zip is deleted after success and moved to the unprocessed folder after failure.
 */
package com.me.itom.remotecollector.server.communication;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipInputStream;

public class FileProcessingHandler
{

	/**
	 * Maps notification type to the processor that consumes the unzipped files; filled once in the
	 * constructor.
	 */
	private Map<Integer, ModuleFileProcessorIfc> listenerRegistry;

	private static FileProcessingHandler dataHandler = null;
	private static final int BUFFER = 4 * 1024;
	/**
	 * Size of the fixed thread pool the poller creates; the constructor can only raise it.
	 */
	private int workerCount = 10;
	private ExecutorService executor = null;
	private Thread pollerThread = null;
	/**
	 * Entries ready for the poller; take on this queue is what feeds the worker pool.
	 */
	private BlockingQueue<Properties> processingQueue = new LinkedBlockingQueue<Properties>();
	/**
	 * Holds entries that arrive before the startup scan finishes.
	 */
	private BlockingQueue<Properties> incomingQueue = new LinkedBlockingQueue<Properties>();
	/**
	 * True until the startup scan has queued its files; read and cleared under the instance lock
	 * in processFile and setProcessingQueueVariable.
	 */
	public boolean processingStartupArchive = true;
	/**
	 * Largest zip, in bytes, that unZipDataFile accepts: 100,000,000.
	 */
	private long maxBufferSize = 100000000;
	private int maxFile = 2;

	/**
	 * Creates the handler on first use and starts its poller thread; later calls return the same
	 * instance until shutDown clears it.
	 */
	public static synchronized FileProcessingHandler getInstance() {
		if(dataHandler == null) {
			dataHandler = new FileProcessingHandler();
			dataHandler.initialize();
		}
		return dataHandler;
	}

	private FileProcessingHandler(){

		int probeCount = 5;

		// With probeCount 5 this is round(0.25) = 0, so workerCount stays at 10; it would pass 10
		// only from 210 upward, where 210/20.0 = 10.5 rounds to 11.
		int dyThreadCount = Math.round(probeCount/20.0F);
		if(dyThreadCount > workerCount) {
			workerCount = dyThreadCount;
		}
		setFolderPermissions();
		listenerRegistry = ModuleRegistryHandler.getFileListener();

	}

	/**
	 * On non-Windows hosts, grants owner-only read and write on the state folder and its
	 * rc_received_files and zip subfolders, each only if it already exists. Returns false only
	 * when an exception was logged.
	 */
	private boolean setFolderPermissions(){
		try {
			if(!System.getProperty("os.name").toLowerCase().contains("windows")) {
				File stateDir = new File(PureUtils.rootDir+File.separator+"state");
				if(stateDir.exists()) {
					stateDir.setReadable(true, true);//-> To set the permission read and write permission for the user or server
					stateDir.setWritable(true, true);//-> To set the permission read and write permission for the user or server
				}

				File receivedFilesDir = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"rc_received_files");
				if(receivedFilesDir.exists()) {
					receivedFilesDir.setReadable(true, true);
					receivedFilesDir.setWritable(true, true);
				}

				File receivedZipDir = new File(PureUtils.rootDir+File.separator+"state"+File.separator+"rc_received_files"+File.separator+"zip");
				if(receivedZipDir.exists()) {
					receivedZipDir.setReadable(true, true);
					receivedZipDir.setWritable(true, true);
				}
			}
			return true;
		}

		catch(Exception e){
			OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while setting permission .. ",e);
			return false;
		}
	}

	/**
	 * Starts the poller; the thread pool itself is created later inside the poller, after the
	 * startup scan.
	 */
	private void initialize()
	{
		PollerArchiveHandler archiveHandler = new PollerArchiveHandler();
		pollerThread = new Thread(archiveHandler);
		pollerThread.start();
	}

	/**
	 * Method to process all remaining files from last startup.
	 */
	private void doStartupArchiving()
	{
		// Leftovers live in one subfolder per sensor ID under this folder, which is created if
		// missing.
		String zipDir = FileHandler.getFilePath("rc_incoming_files"+File.separator+"zip");
		FileHandler dataDir = new FileHandler(zipDir);

		if (!dataDir.exists()){

			try{
				dataDir.mkdirs();
			}
			catch (Exception e){
				OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while creating directory for startup archiving", e);
				return;
			}
		}
		Object[] pollerDirs = dataDir.listFiles();
		// A null listing still clears the startup flag, so held files are released.
		if((pollerDirs == null)){
			OpManagerLogger.EE_ARCHIVELOG.log("No archive files present for startup archiving", 3);
			setProcessingQueueVariable();
			return;
		}
		OpManagerLogger.EE_ARCHIVELOG.log("Going to process existing archive files ..",3);
		try{
			// Only directories are read, their names taken as sensor IDs; plain files lying
			// directly in the zip folder are ignored.
			for(Object f : pollerDirs) {
                if (f instanceof File && ((File) f).isDirectory()) {
                        FileHandler sensorZipDir =  null;
                        String sensorID = ((File) f).getName();
                        sensorZipDir = new FileHandler(zipDir+File.separator+sensorID);
                        try {
                                Object[] zipFiles = sensorZipDir.listFiles();
                                // Each plain file in a sensor folder is queued with its name, its
                                // slash-normalised absolute path and the folder's sensor ID; a
                                // failure on one sensor is logged and the scan moves on.
                                for(Object archiveFile : zipFiles){
                                        FileHandler zipFile = new FileHandler(archiveFile.toString());
                                        if(zipFile.isFile()){
                                                String zipFileName = zipFile.getAbsolutePath().replace("\\","/");
                                                Properties archiveProp = new Properties();
                                                archiveProp.setProperty("fileName", zipFile.getName());
                                                archiveProp.setProperty("zipFileName", zipFileName);
                                                archiveProp.setProperty("sensorID", sensorID);
                                                // The poller thread runs this scan and only starts
                                                // taking after it returns, so these entries wait in
                                                // the unbounded queue.
                                                processingQueue.put(archiveProp);
                                                OpManagerLogger.EE_ARCHIVELOG.log(MessageFormat.format("StartUp: Processing existing archive file {0}",zipFileName),3);
                                        }
                                }
                        } catch (Exception e) {

                                OpManagerLogger.EE_ARCHIVELOG.fail(MessageFormat.format("Error occurred while processing existing archive files for Probe : {0}", sensorID), e);
                        }

				}
			}
        } catch (Exception e) {
                OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while processing existing archive files", e);
        }
		



		// Runs after all leftovers are queued, so files held back during the scan end up behind
		// them.
		setProcessingQueueVariable();

	}

	/**
	 * Flips the flag and appends held entries under the same lock as processFile, so an entry
	 * either lands in incomingQueue before the flip and is copied here, or goes straight to
	 * processingQueue after it.
	 */
	private synchronized void setProcessingQueueVariable(){
		processingStartupArchive = false;
		if(incomingQueue.size() > 0){
			processingQueue.addAll(incomingQueue);
		}
	}

	/**
	 * Entry point for newly received files; the Properties must carry fileName, zipFileName and
	 * sensorID, as read by dumpData.
	 */
	public synchronized void processFile(Properties zipFileMeta)
	{	
		// Hold new files back until the startup archives have been queued.
		if(processingStartupArchive) {
			incomingQueue.add(zipFileMeta);
		}else {
			processingQueue.add(zipFileMeta);
		}
	}

	/**
	 * Runs on a pool thread for each entry. It counts as success when no listener is registered
	 * for the type or the listener returns null; then the zip and the unzipped files are deleted.
	 * Otherwise, or on any exception, the unzipped files are deleted and the zip is renamed into
	 * the sensor's unprocessed folder under its original name.
	 */
	private void dumpData(final Properties fileProp)
	{
		boolean dataPersisted = true;
		String fileName = fileProp.getProperty("fileName");
		String zipFileName = fileProp.getProperty("zipFileName");
		String sensorID = fileProp.getProperty("sensorID");
		// A non-numeric sensor ID is logged and the entry dropped, leaving its zip where it is.
		try{
		     Long.parseLong(sensorID);
		}catch(NumberFormatException e){
			OpManagerLogger.EE_ARCHIVELOG.fail(MessageFormat.format("Invalid sensor ID : {0} in file properties : {1}", sensorID, fileProp), e);
			return;
		}

		// Cuts the name at the first ".zip", e.g. "data.zip" becomes "data". A name without ".zip"
		// is kept whole.
		fileName = fileName.substring(0,fileName.contains(".zip") ? fileName.indexOf(".zip") : fileName.length());

		String parentDir = FileHandler.getFilePath("rc_incoming_files");
		// Extraction target is unzip/<sensorID>/<name without .zip>, e.g. unzip/42/data for
		// data.zip from sensor 42.
		String unZipDir = FileHandler.getFilePath("rc_incoming_files"+File.separator+"unzip"+File.separator+sensorID+File.separator+fileName);

		FileHandler.getFilePath("rc_incoming_files"+File.separator+"zip"+File.separator+sensorID);
		String unProcessedDir = FileHandler.getFilePath("rc_incoming_files"+File.separator+"unprocessed"+File.separator+sensorID);

		FileHandler zipFileHandler = new FileHandler(zipFileName);
		new FileHandler(unProcessedDir);
		FileHandler unZipHandler = new FileHandler(unZipDir);
		new FileHandler(parentDir);

		try{
			if(!unZipHandler.exists()){
				unZipHandler.mkdirs();
			}
			// Reads notificationType from fileProps.properties in the archive. If that file is
			// missing, the properties are empty, Integer.valueOf fails on null, and the catch
			// sends the zip to unprocessed.
			Properties fileProps = unZipDataFile(zipFileHandler, unZipHandler.getAbsolutePath(), "fileProps.properties");
			String notificationType = fileProps.getProperty("notificationType");
			int notifyID = Integer.valueOf(notificationType);
			if(listenerRegistry.containsKey(notifyID))
			{
				ModuleFileProcessorIfc listener = listenerRegistry.get(notifyID);
				Properties prop = listener.processFile(fileProps, unZipHandler.getAbsolutePath());
				// A null reply counts as persisted; any non-null Properties sends the zip to
				// unprocessed.
				dataPersisted = (prop == null);
			}

		}
		catch (Exception e){
			OpManagerLogger.EE_ARCHIVELOG.fail(MessageFormat.format("Error occurred while processing archived data from Probe : {0}", sensorID), e);
			dataPersisted = false;

		} finally {
			if(dataPersisted){

				zipFileHandler.delete();//-> To delete the zipFile.
				// Only files directly in the unzip folder are removed; the folder itself is not
				// deleted.
				for(Object file : unZipHandler.listFiles()){
					//-> To delete the Files in the unzip folder
					((File) file).delete();
				}
			} else {
				for(Object file : unZipHandler.listFiles()){
					//-> To delete the Files in the unzip folder
					((File) file).delete();
				}
				OpManagerLogger.EE_ARCHIVELOG.fail(MessageFormat.format("ARCHIVE FAILED : Moving zipFile : {0} to unprocessed", zipFileName), null);
				// The target keeps the full original file name with its extension, e.g.
				// unprocessed/42/data.zip.
				zipFileHandler.renameTo(new FileHandler(unProcessedDir.replace('\\','/')+File.separator+fileProp.getProperty("fileName")).getFile());
			}
		}
	}


	/**
	 * Checks the size first, then that the file exists, unzips the whole archive into
	 * destinationDir, and loads Properties from the top-level file named fileToExtract. Returns
	 * empty Properties if no such file is there; exceptions go back to dumpData.
	 */
	private Properties unZipDataFile(FileHandler zipFileHandler, String destinationDir,String fileToExtract) throws Exception{

		InputStream in = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		Properties fileProps = new Properties();

		try {
			long fileSize = ((File) zipFileHandler.getFile()).length();
			if(fileSize > maxBufferSize){
				OpManagerLogger.EE_ARCHIVELOG.fail(MessageFormat.format("ARCHIVE FAILED : File Size is too big to process. File Name : {0} File Size : {1}",zipFileHandler.getName(),fileSize),null);
				throw new IllegalStateException("SecurityViolation : File Size is too big to process");
			}
			
			if(!zipFileHandler.exists()){
				throw new IllegalStateException("SecurityViolation : File does not exist");
			}
			FileHandler destFileHandler = new FileHandler(destinationDir);
			// Storage type 3 uses the two-argument unzip; every other type also passes the shared
			// folder from CommonUtil.
			if(FileHandler.getFileStorageType()== 3) {
				ZipHandler.getInstance().unZipFiles((File) zipFileHandler.getFile(), (File) destFileHandler.getFile());
			} else {
				ZipHandler.getInstance().unZipFiles((File) zipFileHandler.getFile(), (File) destFileHandler.getFile(), CommonUtil.getInstance().getSharedFolder());
			}

			// Only the top-level listing is searched, so a properties file inside a subfolder of
			// the archive is not found.
			File[] files = (File[]) destFileHandler.listFiles();
			for (File file : files) {
				if(file.getName().equals(fileToExtract)) {
					try (FileInputStream fileInputStream=new FileInputStream(file)) {
						fileProps.load(fileInputStream);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (zis != null) {
					zis.close();
				}
				if (bos != null) {
					bos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while closing the streams",e);
			}

		}

		return fileProps;

	}

	/**
	 * Clearing the singleton makes the next getInstance build a new handler and start a new poller
	 * thread; this one's poller thread is interrupted and ends.
	 */
	public void shutDown()
	{
		dataHandler = null;
		pollerThread.interrupt();
		// The executor stops accepting tasks; tasks already handed over still run to completion.
		executor.shutdown();
	}

	/**
	 * Thread giving instruction to process the older archive files
	 */

	class PollerArchiveHandler implements Runnable
	{

		/**
		 * Does the startup archiving, then hands each queued archive
		 * to the worker threads
		 */
		@Override
		public void run()
		{
			doStartupArchiving();
			try {
				// Created only after the startup scan is done, with workerCount threads.
				executor = Executors.newFixedThreadPool(workerCount);
				while(true) {
					// Blocks until an entry is queued; an interrupt from shutDown throws here, is
					// logged below and ends the loop.
					Properties archiveDetails = processingQueue.take();
					
					// Handing off keeps the poller free to take the next entry while workers
					// unzip.
					executor.execute(new ProcessArchiveFile(archiveDetails));
				}

			} catch (Exception e) {
				OpManagerLogger.EE_ARCHIVELOG.fail("Error occurred while processing archive files", e);
			}
		}	
	}

	/**
	 * Processor to process the zip files
	 */
	class ProcessArchiveFile implements Runnable
	{
		/**
		 * The entry this task processes, as built by doStartupArchiving or passed to processFile.
		 */
		final Properties archiveDetails;

		ProcessArchiveFile(Properties archiveDetails)
		{
			this.archiveDetails = archiveDetails;
		}

		@Override
		public void run()
		{
			// Waits for the database by checking NmsUtil.isDBConnectionAlive; if false it logs and
			// sleeps 5 seconds before checking again. Once true, it processes the entry once and
			// exits without sleeping. An interrupted sleep is logged and the wait continues.
			while(true){
				if(NmsUtil.isDBConnectionAlive){
					dumpData(archiveDetails);
					break;
				}
				else{
					OpManagerLogger.EE_ARCHIVELOG.log(MessageFormat.format("FileProcessingHandler :: ProcessArchiveFile :: DB Connection is not alive. Waiting for DB connection to continue the file processing. :: NmsUtil.isDBConnectionAlive={0} :: file :: {1}",NmsUtil.isDBConnectionAlive,archiveDetails), 3);
				}
				try{
					Thread.sleep(5*1000);
				}
				catch (Exception e){
					OpManagerLogger.EE_ARCHIVELOG.fail("FileProcessingHandler :: ProcessArchiveFile :: Exception occurred. ",e);
				}
			}
		}
	}
}
