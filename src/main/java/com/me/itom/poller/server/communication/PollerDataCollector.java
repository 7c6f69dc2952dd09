/*
 * Serves the HTTP endpoint through which a remote poller exchanges data objects and zip archives
 * with the central server. doPost runs a precheck, requires a numeric SENSOR_ID header and a
 * sensor/UNIQUE_ID match, then dispatches on the requestType parameter to one of four handlers.
 * ReadData and SendData move serialized DataContainer objects through RCDataHandlerImpl. SendFile
 * stores an uploaded zip under a per-sensor incoming directory, verifies its SHA-256 checksum
 * header and hands it to FileProcessingHandler. ReadFile streams the sensor's pending outgoing
 * file with a checksum header, and both read handlers delete the pending item only after it has
 * been written.
 */
package com.me.itom.poller.server.communication;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nfg.servlet.NFGServletUtil;
import com.me.itom.remotecollector.server.communication.FileProcessingHandler;
import com.me.itom.remotecollector.server.communication.RCDataHandlerIFC;
import com.me.itom.remotecollector.server.communication.RCDataHandlerImpl;
import com.me.itom.remotecollector.server.communication.RCPreChecker;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Has no fields, so all request state lives in locals, and each handler reads SENSOR_ID from the
 * header again rather than receiving it from doPost.
 */
public class PollerDataCollector extends HttpServlet {

	@Override
	public void doPost(HttpServletRequest servReq, HttpServletResponse servResp)
			throws ServletException, IOException {
		// Default type for error and text replies; handleFileReadOperation replaces it with the
		// probed type of the file it streams.
		servResp.setContentType("text/plain");
		
		
		// The precheck runs before any header is read, and a failure answers 401 without touching
		// the sensor headers.
		if(!RCPreChecker.getInstance().allowRequest(servReq,servResp)){
			servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED,"PreCheck failure in Server");
			OpManagerLogger.RC_ERR.fail("An Incoming request from host Name :: "+servReq.getRemoteHost()+"has some precheck failure in Server", null);
			return;
		}
		String sensorID=servReq.getHeader("SENSOR_ID");
		String uniqueID = servReq.getHeader("UNIQUE_ID");
		String requestType = servReq.getParameter("requestType");
		OpManagerLogger.RC_ERR.log("Request Type ::"+requestType+" sensorID ::"+sensorID+" host Name :: "+servReq.getRemoteHost(),4 );
		
		
    	
    	try {
    		// Parsed only to validate it, and the value is discarded. A missing header is null,
    		// which Long.parseLong also rejects with NumberFormatException, so it gets 400 as
    		// well.
    		Long.parseLong(sensorID);
		}
		catch (NumberFormatException nfe) {
			OpManagerLogger.RC_ERR.fail("Invalid Sensor ID : "+sensorID+" from "+servReq.getRemoteHost(), nfe);
			 servResp.sendError(HttpServletResponse.SC_BAD_REQUEST,"Invalid Sensor ID");
			 return;
		}
    	
    	boolean isValidRequest = NFGServletUtil.getInstance().isValidSensor(sensorID, uniqueID, "");

		if (!isValidRequest) {
			servResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
			OpManagerLogger.RC_ERR.log("An unauthenicated access by sensorID ::"+sensorID+" host Name :: "+servReq.getRemoteHost(),3);
			return;
		}
        
    	// A missing requestType is null, and "ReadData".equals(null) is false, so it falls through
    	// every branch to the 400 reply.
    	if("ReadData".equals(requestType))
        {
            handleReadOperation(servReq, servResp);
        }
        else if("SendData".equals(requestType))
        {
            handleWriteOperation(servReq, servResp);
        }
        else if("ReadFile".equals(requestType))
        {
            handleFileReadOperation(servReq, servResp);
        }
        else if("SendFile".equals(requestType))
        { 
            handleFileWriteOperation(servReq, servResp);
        }
        else
        {
            OpManagerLogger.RC_ERR.fail("Invalid request type: "+requestType+" from sensorID: "+sensorID+" host Name :: "+servReq.getRemoteHost(), null);
            servResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request type.");
        }
	}
	
	/**
	 * GET is always refused with 401, so the four operations are reachable only through POST.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		res.sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthorised to access.");
	}

	private void handleFileWriteOperation(HttpServletRequest request,HttpServletResponse response) throws IOException,
			ServletException {
		SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
		String contentType = securityRequest.getContentType();
		String sensorID=request.getHeader("SENSOR_ID");
		String fileName = securityRequest.getHeader("FILENAME");
		
		// The comparison is exact, so a header carrying parameters, such as "application/zip;
		// name=a", is rejected with 400.
		if (!contentType.equals("application/zip")) {
			OpManagerLogger.RC_ERR.fail("Unauthorized Content : contentType="+contentType+" from "+securityRequest.getRemoteHost(), null);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unauthorized Content");
	        return;
		}
		// The third test covers the first two, so any name containing two consecutive dots is
		// refused with 403, even "data..zip".
		if (fileName.contains("..\\") || fileName.contains("../") || fileName.contains("..")){
			OpManagerLogger.RC_ERR.fail("Archive File Name is Null", null);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
			return;
		}
		
		String zipRootDirName = FileHandler.getFilePath("rc_incoming_files"+File.separator+"zip");
		String zipDirName = FileHandler.getFilePath("rc_incoming_files"+File.separator+"zip"+File.separator+sensorID);
		// Strips any directory part, e.g. "x/y/data.zip" becomes "data.zip", so the archive lands
		// directly in the sensor's directory.
		fileName = FilenameUtils.getName(fileName);
		String zipFileName=zipDirName+File.separator+fileName;
		// reject targets that resolve outside the incoming zip directory
		try {
			String canonicalDestinationDirPath = new File(zipRootDirName).getCanonicalPath();
			String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
			// The appended separator stops a sibling such as ".../zipOther" from passing by prefix
			// alone. The bound is the shared zip root, not the per-sensor subdirectory.
			if(!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "File path is not a valid one");
				OpManagerLogger.RC_ERR.fail("Entry is outside of the target directory: " + zipFileName, null);
				return;
			}
		}
		catch(Exception e) {
			OpManagerLogger.RC_ERR.fail("Issue with canonical path"+sensorID, e);
		}
        
		
		
		OpManagerLogger.RC_ERR.log("ARCHIVE RECEIVED : Archive file received  : "+zipFileName+" from probe : "+sensorID, 2);
		FileHandler zipDirHandler = new FileHandler(zipDirName);
		// Checked before the directory is created or the upload is read, so nothing is written
		// while the share is unreachable; the poller gets 503.
		if (FileHandler.isNetworkShareDisconnected()) {
			OpManagerLogger.RC_ERR.log("ARCHIVE RECEIVE Stopped : from sensor : " + sensorID + " due to Central shared folder disconnection", 2);
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Central :: Shared Folder inaccessible");
			return;
		}
		// The per-sensor directory is created on the first upload from that sensor and then
		// limited to owner read/write. A failure here is only printed, and the method carries on
		// to the copy.
		if(!zipDirHandler.exists())
		{
			try
			{
				zipDirHandler.mkdirs();
				File zipDirFile=new File(zipDirName);
				zipDirFile.setReadable(true, true);
				zipDirFile.setWritable(true, true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		// The request body is taken from the security wrapper as an already uploaded file, which
		// is then copied to the target path below.
		UploadedFileItem fileItem = securityRequest.getStreamContentAsFile();
		File file = fileItem.getUploadedFile();
		
        try
        {
        	File zipFile=new File(zipFileName);
            // The copy is written before the checksum is checked; on a mismatch it is deleted and
            // 400 is answered, so only verified archives reach processing.
            FileUtils.copyFile(file, zipFile);
            // The header is compared case-insensitively against the lowercase hex digest, so an
            // uppercase checksum from the sender still matches.
            String chk = request.getHeader("Checksum");
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
                      String checksum = getFileChecksum(sha256Digest,zipFile);
              if(!chk.equalsIgnoreCase(checksum)) {
        	Logger.getLogger("rcerr").log(Level.INFO, "Checksum not valid - zip file - {0} recieved from Sensor - {1}." ,new Object[]{zipFile.getName(),sensorID});
        	zipFile.delete();
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Checksum not valid");
        	return;
              }
            // FileProcessingHandler receives the sensor ID, the full stored path and the bare file
            // name as properties.
            Properties archiveProp = new Properties();
            archiveProp.setProperty("sensorID", sensorID);
        	archiveProp.setProperty("zipFileName", zipFileName);
        	archiveProp.setProperty("fileName", fileName);
        	FileProcessingHandler.getInstance().processFile(archiveProp);
		}
		catch (Exception e)
		{
			// Any failure from the copy, the digest or processing is rethrown as a
			// ServletException carrying only the message.
			OpManagerLogger.RC_ERR.fail("Problem while receiving archive data from sensor : "+sensorID, e);
			throw new ServletException(e.getMessage());
		}
	}
	
    /**
     * Asks RCDataHandlerImpl for the sensor's pending outgoing file. A null or blank name, or a
     * path that is not an existing regular file, answers 200 with "No files found." rather than an
     * error.
     */
    private void handleFileReadOperation(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException {
        RCDataHandlerIFC commApi = RCDataHandlerImpl.getInstance();
        String sensorID = servReq.getHeader("SENSOR_ID");
        Logger logger = Logger.getLogger("rcout");

        try {
            String fileName = commApi.sendFileToRemoteCollector(sensorID);
            if (fileName == null || fileName.trim().isEmpty()) {
                servResp.setStatus(HttpServletResponse.SC_OK);
                servResp.setContentType("text/plain");
                servResp.getWriter().write("No files found.");
                return;
            }
            FileHandler archiveFileHandle = new FileHandler(fileName);
            File file = (File) archiveFileHandle.getFile();
            if (!file.exists() || !file.isFile()) {
                logger.info("File does not exist or is not a file for sensorID: " + sensorID + ", fileName: " + fileName);
                servResp.setStatus(HttpServletResponse.SC_OK);
                servResp.setContentType("text/plain");
                servResp.getWriter().write("No files found.");
                return;
            }
            // The root is resolved the same way as the candidate file, so both canonical paths can
            // be compared as strings.
            String canonicalRoot = new FileHandler(FileHandler.getFilePath("rc_outgoing_files")).getCanonicalPath();
            String canonicalPath = archiveFileHandle.getCanonicalPath();

            // A file resolving outside the outgoing root gets 403 and is not deleted.
            if (!canonicalPath.startsWith(canonicalRoot + File.separator)) {
                logger.severe("Unauthorized file access attempt: " + canonicalPath);
                servResp.sendError(HttpServletResponse.SC_FORBIDDEN, "Unauthorized file access.");
                return;
            }
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            String checksum = getFileChecksum(sha256Digest,file);
            // getFileChecksum returns null when it cannot read the file, and that case is answered
            // with 500 before any header or body is sent.
            if(checksum == null) {
            	logger.severe("Failed to compute checksum for file: " + file.getCanonicalPath());
                servResp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to compute file checksum.");
                return;
            }
            servResp.setHeader("Checksum", checksum);
            servResp.setContentType(Files.probeContentType(file.toPath()));
            // The name is URL-encoded, e.g. "a b.zip" becomes "a+b.zip" in the header.
            servResp.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8.toString()) + "\"");
            // The length is fixed from the file before streaming, so the body must be the whole
            // file as it is at this moment.
            servResp.setContentLengthLong(file.length());
            logger.info("Preparing to send file: " + file.getName() + " for sensorID: " + sensorID);

            try (OutputStream out = servResp.getOutputStream();BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
                // Copies in 8 KB chunks until read returns -1; the try-with-resources closes both
                // streams even on a write failure.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                out.flush();
            }
            logger.info("File successfully sent for sensorID: " + sensorID + ", fileName: " + file.getName());
            // Reached only after the whole file has been written and flushed. Any exception skips
            // it, so the file stays pending for the next ReadFile.
            commApi.deleteFile(sensorID);

        } catch (Exception e) {
            Logger.getLogger("rcout").log(Level.SEVERE,"Exception while handling file read operation for sensorID: " + sensorID,e);
            throw new ServletException("Exception while handling file read operation", e);
        }
    }
	/**
	 * Reads the whole file in 1 KB chunks into the caller's digest and returns the digest as hex.
	 * SHA-256 gives 32 bytes, which become 64 characters. Callers pass a fresh MessageDigest each
	 * time. Any read error returns null, and close errors are ignored.
	 */
	private String getFileChecksum(MessageDigest digest, File file) {
		FileInputStream fis = null;
		byte[] bytes;
		try {
			fis = new FileInputStream(file);
			byte[] byteArray = new byte[1024];
			int bytesCount = 0;
			while ((bytesCount = fis.read(byteArray)) != -1) {
				digest.update(byteArray, 0, bytesCount);
			}
			bytes = digest.digest();
			// hex-encode the digest, two lowercase digits per byte
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// Adding 0x100 keeps a leading zero: byte 0x0a gives 0x10a, which becomes "10a"
				// and then "0a"; byte -1 gives 0x1ff, which becomes "ff".
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if(fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				
			}
		}
	}
	/**
	 * Reads one object from the request body, hands it to sendDataToServer and serializes any
	 * non-null reply back. A null reply leaves the response body empty with the default status.
	 */
	private void handleWriteOperation(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException {
		ObjectOutputStream oos = null;
		ITOMObjectInputStream ois = null;
		String sensorID=servReq.getHeader("SENSOR_ID");
		try
		{
			ois = new ITOMObjectInputStream(servReq.getInputStream());
			// The stream is given DataContainer's class name before the single readObject call
			// below.
			ois.setClassName("com.me.itomagent.remotecollector.datatransfer.object.DataContainer");
			DataContainer dataObject = (DataContainer) ois.readObject();
			RCDataHandlerIFC commApi = RCDataHandlerImpl.getInstance();
			DataContainer dataObj =   commApi.sendDataToServer(dataObject, sensorID);	
			if (dataObj != null)
			{
				OpManagerLogger.RC_OUT.log("Data to be send to Poller : "+dataObj, 3);
				// The reply is stamped with the requesting sensor's ID before it is written back.
				dataObj.setSensorID(sensorID);
				oos = new ObjectOutputStream(servResp.getOutputStream());
				oos.writeObject(dataObj);
				oos.flush();
				oos.close();
			}
		}
		catch(IllegalStateException e)
		{
			// Only this case is rethrown; other exceptions below are logged and answered with
			// 400.
			OpManagerLogger.RC_ERR.fail("Exception in RegionalListener processing the data from the Poller : ",e);
			throw new ServletException("Server not initialized properly");
		}
		catch (Exception ex)
		{
			OpManagerLogger.RC_ERR.fail("Exception in RegionalListener servlet while sending the data from the Central Server : ",ex);
			servResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid data");
		}
		finally
		{
			if(ois != null){
				try
				{
					ois.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(oos != null){
				try
				{
					oos.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the sensor's pending object. A fetch failure becomes a ServletException, and a null
	 * result sends an empty body.
	 */
	private void handleReadOperation(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException {
		RCDataHandlerIFC commApi = RCDataHandlerImpl.getInstance();
		DataContainer dataObject = null;		
		ObjectOutputStream oos = null;
		String sensorID=servReq.getHeader("SENSOR_ID");
		try
		{
			dataObject = commApi.sendDataToRemoteCollector(sensorID);
		}
		catch (Exception ce)
		{
			OpManagerLogger.RC_ERR.fail("Exception while receiving data to the Central Server", ce);
			throw new ServletException("Exception while receiving data to the Central Server");
		}
		if (dataObject != null)
		{
			try
			{
				oos = new ObjectOutputStream(servResp.getOutputStream());
				oos.writeObject(dataObject);
				oos.flush();
				oos.close();
				// Runs only after the object has been written and the stream closed. A write
				// failure is only logged, which skips deleteData and leaves the data pending for a
				// later ReadData.
				commApi.deleteData(sensorID);
			}
			catch (Exception e)
			{
				OpManagerLogger.RC_ERR.fail("Connection Closed before the data has been written", e);
			}
			finally
			{
				if(oos != null){
					try
					{
						oos.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
