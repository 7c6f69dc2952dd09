/*
 * Packs a directory tree into a zip archive and extracts archives into a folder, both capped by
 * entry count, per-file size, total bytes and location under allowed directories. One lazily
 * created instance holds the total-byte cap, which setAllowedMaxBufferSize changes and both
 * directions read. A static list of allowed parent directories is filled from CommonUtil's root
 * and shared folder when that instance is built. zipFiles checks its folders against the root and
 * hands the source to the recursive zipFile, which passes the running file count back through
 * return values and the byte total through a one-element array. The unZipFiles overloads all
 * funnel into the four-argument form, which streams entries out one by one.
 */
package com.me.itomagent.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHandler {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    /**
     * Built on the first getInstance call and returned by every later call, so whitelistedPaths is
     * filled once.
     */
    private static ZipHandler instance = null;
    private static List<String> whitelistedPaths = new ArrayList<>();
    /**
     * 150 * 1024 * 1024 = 157,286,400 bytes, which fits in int arithmetic; it caps zipped bytes,
     * extracted bytes and the archive length checked before extraction.
     */
    private long  maxBufferSize  =  1024 * 1024 * 150; // Default maximum buffer size (150 MB)
    /**
     * The source folder is visited at depth 0 and its children at 1, so anything visited at a
     * fourth level below it (depth 4) aborts the whole archive.
     */
    private static final int MAX_DEPTH = 3;
	/**
	 * Chunk size for copying, and also the headroom used by the extraction size limit.
	 */
	private static final int BUFFER_SIZE = 4096;

    private ZipHandler(){
        addWhitelistedPaths();
    }

    public static ZipHandler getInstance(){
        if(instance == null){
            instance = new ZipHandler();
        }
        return instance;
    }

    /**
     * Takes effect on later calls, since each zip or unzip copies the cap at its start.
     */
    public void setAllowedMaxBufferSize(long maxBufferSize){
        this.maxBufferSize = maxBufferSize;
    }

    public void zipFiles(File sourceFolder, String zipFileName, File fileDestFolder, Properties fileProps, int depth) throws IOException {
        int MAX_FILES = 50;
        // 140 * 1024 * 1024 = 146,800,640 bytes; a single file above this aborts the whole
        // operation.
        long MAX_FILE_SIZE = 140 * 1024 * 1024; // 140 MB
        long MAX_TOTAL_SIZE = maxBufferSize;

        try {
        	LOGGER.log(Level.SEVERE, "fileProps :: {0}", fileProps);
            // Appending the separator before the prefix test means the root itself is rejected,
            // and so is a sibling such as "/opt/app2" when the root is "/opt/app".
            String rootDir = CommonUtil.getInstance().getRootDir();
            // Define allowed root directory for zipping
            String rootCanonicalPath = new File(rootDir).getCanonicalPath();

            // Validate sourceFolder and fileDestFolder are within root directory
            String sourceCanonicalPath = sourceFolder.getCanonicalPath();
            String fileDestCanonicalPath = fileDestFolder.getCanonicalPath();

            if (!sourceCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
            	LOGGER.severe("Source folder is outside the root directory: ");
                throw new IOException("Source folder is outside the root directory: " + rootDir);
            }
            if (!fileDestCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
            	LOGGER.severe("Dest folder is outside the root directory: ");
                throw new IOException("Dest folder is outside the root directory: " + rootDir);
            }

            // The name may carry separators, so the canonical path must still fall below the
            // destination; for example, "../out.zip" is rejected.
            File zipFile = new File(fileDestFolder, zipFileName);
            if (!zipFile.getCanonicalPath().startsWith(fileDestCanonicalPath + File.separator)) {
            	LOGGER.severe("Zip file is outside the dest folder: ");
                throw new IOException("Zip file is outside the dest folder: " + zipFileName);
            }

            // Both streams are closed before the catch runs, so the delete there acts on a closed
            // file and no partial archive is left behind.
            try (FileOutputStream fos = new FileOutputStream(zipFile);
                 ZipOutputStream zos = new ZipOutputStream(fos)) {

                long[] totalSizeHolder = {0L};  // Use a long array to mutate total size in recursion
                // Entry names are prefixed with the source folder's name, so all files share one
                // top-level directory inside the archive.
                int fileCount = zipFile(sourceFolder, sourceFolder.getName(), zos, 0, MAX_FILES, MAX_FILE_SIZE, MAX_TOTAL_SIZE, totalSizeHolder , 0);
                LOGGER.log(Level.SEVERE, "Total files zipped: {0}, Total size: {1} bytes", new Object[]{fileCount, totalSizeHolder[0]});

                if (fileProps != null) {
                	// The properties entry is added only while both limits still have room, and it
                	// is never counted as a file.
                	if(fileCount < MAX_FILES && totalSizeHolder[0] < MAX_TOTAL_SIZE) {
	                    LOGGER.log(Level.INFO, "Adding file properties to zip: {0}", fileProps);
	                    // Every file entry starts with "<sourceName>/", so this top-level name
	                    // cannot clash with them.
	                    ZipEntry propsEntry = new ZipEntry("fileProps.properties"); // Fixed name for props file
	                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
	                        fileProps.store(baos, null);
	                        byte[] propsBytes = baos.toByteArray();
	                 
	                        if (totalSizeHolder[0] + propsBytes.length > MAX_TOTAL_SIZE) {
	                            LOGGER.warning("Skipping fileProps.properties: exceeds total allowed zip size.");
	                        } else {
	                            zos.putNextEntry(propsEntry);
	                            zos.write(propsBytes);
	                            totalSizeHolder[0] += propsBytes.length;
	                            zos.closeEntry();
	                            LOGGER.log(Level.SEVERE, "File properties added to zip. Total size now: {0} bytes", totalSizeHolder[0]);
	                        }
	                    
	                    }
                	}
                }

                LOGGER.log(Level.SEVERE, "Zipping completed successfully. Zip file created at: {0}", zipFile.getCanonicalPath());
            } catch (IOException e) {
                zipFile.delete();
                throw e;
            }
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Error zipping files", e);
        	throw e;
        }
    }

    /**
     * Returns the updated count of written files; the byte total lives in totalZippedSizeRef[0] so
     * that every level of the recursion adds to the same value.
     */
    private int zipFile(File fileToZip, String fileName, ZipOutputStream zos, int currentFileCount, int maxFiles, long maxFileSize, long maxTotalSize, long[] totalZippedSizeRef, int depth) throws IOException {
        // Hidden items are dropped before any limit or path check, so a hidden directory's whole
        // subtree is left out without error.
        if (fileToZip == null || fileToZip.isHidden()) {
            return currentFileCount;
        }
        
        if (depth > MAX_DEPTH) {
            String msg = "File exceeds maximum allowed depth ("+MAX_DEPTH+"): " + fileToZip.getName();
            LOGGER.warning(msg);
            throw new IOException(msg);
        }
        
        String rootDir = CommonUtil.getInstance().getRootDir();
        // Validate the fileToZip is within the root directory
        String rootCanonicalPath = new File(rootDir).getCanonicalPath();
        // Canonical resolution follows symbolic links, so a link that points outside the root
        // makes the whole archive fail.
        String fileCanonicalPath = fileToZip.getCanonicalPath();

        if (!fileCanonicalPath.startsWith(rootCanonicalPath + File.separator)) {
            String msg = "File is outside the allowed root directory: " + fileCanonicalPath;
            LOGGER.severe(msg);
            throw new IOException(msg);
        }

        // Add extra check on fileName for ../ or illegal patterns
        if (fileName.contains("..")) {
            String msg = "Illegal file name in zip entry: " + fileName;
            LOGGER.severe(msg);
            throw new IOException(msg);
        }

        // Directories produce no entries of their own; only files do, so empty directories are
        // absent from the archive.
        if (fileToZip.isDirectory()) {
            depth ++;
            // A null listing, such as from an I/O error, is treated like an empty directory.
            File[] children = fileToZip.listFiles();
            if (children != null) {
                for (File childFile : children) {
                    // Reaching a limit here skips the rest quietly rather than throwing, and the
                    // caller's loop sees the same state and stops as well.
                    if (currentFileCount >= maxFiles || totalZippedSizeRef[0] >= maxTotalSize) {
                        LOGGER.warning("Limit reached. Skipping directory children.");
                        return currentFileCount;
                    }
                    String childEntryName = fileName + "/" + childFile.getName();
                    currentFileCount = zipFile(childFile, childEntryName, zos, currentFileCount, maxFiles, maxFileSize, maxTotalSize, totalZippedSizeRef, depth);
                }
            }
            return currentFileCount;
        }

        // The length is taken before copying, and it is this figure, not the bytes actually
        // streamed, that is added to the total.
        long fileLength = fileToZip.length();

        if (currentFileCount >= maxFiles) {
            String msg = "Exceeded max file count limit: " + currentFileCount;
            LOGGER.warning(msg);
            throw new IOException(msg);
        }

        if (fileLength > maxFileSize) {
            String msg = "File exceeds individual file size limit: " + fileToZip.getName() + " (" + fileLength + " > " + maxFileSize + ")";
            LOGGER.warning(msg);
            throw new IOException(msg);
        }

        // With the default cap, a total of 120,000,000 plus a 40,000,000-byte file gives
        // 160,000,000, which exceeds 157,286,400 and so aborts.
        if (totalZippedSizeRef[0] + fileLength > maxTotalSize) {
            String msg = "Adding file would exceed total allowed zip size. File: " + fileToZip.getName();
            LOGGER.warning(msg);
            throw new IOException(msg);
        }

        // The format filter runs after the limit checks, so an oversized file of a disallowed type
        // still aborts, while a small one is skipped and not counted.
        if (!isFormatAllowed(fileToZip)) {
            String msg = "Unsupported file format: " + fileToZip.getName();
            LOGGER.severe(msg);
            return currentFileCount;
        }

        try (FileInputStream fis = new FileInputStream(fileToZip)) {
            byte[] buffer = new byte[BUFFER_SIZE]; // Safe buffer size limit
            // Zip entry names use '/' as the separator whatever the platform's separator is.
            ZipEntry zipEntry = new ZipEntry(fileName.replace(File.separatorChar, '/')); // Normalize separators
            zos.putNextEntry(zipEntry);
            int length;
            while ((length = fis.read(buffer)) != -1) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error zipping file: " + fileToZip.getAbsolutePath(), e);
            throw e;
        }

        totalZippedSizeRef[0] += fileLength;

        // Only files actually written advance the count.
        return currentFileCount + 1;
    }

    /**
     * Matches four extensions case-insensitively, plus two exact file names.
     */
    private boolean isFormatAllowed(File file) {
        String name = file.getName().toLowerCase();
        return  name.endsWith(".txt") || name.endsWith(".log") || name.endsWith(".csv") || name.endsWith(".json") 
        		|| name.equals("manageengine.keystore") || name.equals("um_instance.config");
    }
    
    /**
     * Uses the application root as the parent to verify and places no restriction on entry names.
     */
    public void unZipFiles(File zipFile, File destFolder) throws IOException{
    	unZipFiles(zipFile, destFolder, CommonUtil.getInstance().getRootDir());
    }
    
    public void unZipFiles(File zipFile, File destFolder, String parentDirToBeverified) throws IOException{
    	unZipFiles(zipFile, destFolder, parentDirToBeverified, null);
    }
    
    /**
     * A null or empty allowed_files accepts every entry name; otherwise names must match exactly,
     * including any directory entries such as "conf/".
     */
    public void unZipFiles(File zipFile, File destFolder, String parentDirToBeverified, final List<String> allowed_files) throws IOException {
    	LOGGER.info("Starting to unzip file: " + zipFile.getName() + " to folder: " + destFolder.getName());
    	int MAX_FILES = 50;
    	long MAX_FILE_SIZE = 140 * 1024 * 1024; // 140 MB
    	long MAX_TOTAL_SIZE = maxBufferSize;
    	
    	// Validate parent folder
    	boolean pathWhiteListed = false;
		String parentCanonicalPath = new File(parentDirToBeverified).getCanonicalPath();
    	for(String whitelistedPath : whitelistedPaths) {
    		String whitelistedCanonicalPath = new File(whitelistedPath).getCanonicalPath();
    		// Both sides end in a separator, so the parent may equal a whitelisted directory. For
    		// example, root "/opt/app" yields the whitelist entry "/opt/app/", which canonicalises
    		// to "/opt/app". A parent of "/opt/app/tmp" then becomes "/opt/app/tmp/", which starts
    		// with "/opt/app/" and passes.
    		if((parentCanonicalPath + File.separator).startsWith(whitelistedCanonicalPath + File.separator)) {
    			LOGGER.info(String.format("Parent directory is whitelisted: %s", parentCanonicalPath));
    			pathWhiteListed = true;
    			break;
    		}
    	}
    	
    	if(!pathWhiteListed) {
    		LOGGER.severe("Parent directory is not whitelisted: " + parentCanonicalPath);
            throw new IOException("Parent directory is not whitelisted: " + parentCanonicalPath);
    	}
    	
    	// The destination may be the verified parent itself or any folder below it.
    	if(!(destFolder.getCanonicalPath() + File.separator).startsWith(parentCanonicalPath + File.separator)){
    		LOGGER.severe("Destination folder is outside the root directory: " + parentCanonicalPath 
    				+ " :: destFolder: " + destFolder.getCanonicalPath());
            throw new IOException("Destination folder is outside the root directory: " + parentCanonicalPath 
            		+ " :: destFolder: " + destFolder.getCanonicalPath());
    	}
    	
    	// Check Zip file - size 
    	long fileSize = zipFile.length();
        // An oversized archive is deleted, or scheduled for deletion at exit, and the method
        // throws.
        if (fileSize > maxBufferSize) {
        	LOGGER.log(Level.SEVERE,"Zip file too large: exceeds allowed buffer size");
			boolean isDeleted = zipFile.delete();
			if(!isDeleted)
	            zipFile.deleteOnExit();
	        throw new IOException("Zip file too large: exceeds allowed buffer size");
        }

        // Create destination folder
        if (!destFolder.exists() && !destFolder.mkdirs()) {
            throw new IOException("Failed to create destination directory: " + destFolder.getCanonicalPath());
        }
        
        byte[] buffer = new byte[BUFFER_SIZE];
        int entries = 0;
        // Counts extracted bytes across all entries, not per entry.
        long total = 0;

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
        	ZipEntry zipEntry;
        	while ((zipEntry = zis.getNextEntry()) != null) {
        	    LOGGER.info("Processing zip entry: " + zipEntry.getName());
        	    
        	    if(allowed_files != null && !allowed_files.isEmpty() && !allowed_files.contains(zipEntry.getName())) {
        	    	LOGGER.warning("Skipping unallowed file: " + zipEntry.getName());
        	    	zis.closeEntry();
        	    	throw new IOException("Unallowed file in zip: " + zipEntry.getName());
        	    }
        	    
        	    File outFile = new File(destFolder, zipEntry.getName());
        	    // Canonicalising the entry means names such as "../x" or absolute-looking paths
        	    // are caught by the prefix test below.
        	    File canonicalOutFile = outFile.getCanonicalFile();
        	    
        	    String destCanonicalPath = destFolder.getCanonicalPath();
        	    if (!canonicalOutFile.getPath().startsWith(destCanonicalPath + File.separator)) {
        	    	zis.closeEntry();
        	    	LOGGER.severe("Blocked zip entry with invalid path: " + zipEntry.getName());
        	        throw new IOException("Zip entry outside destination folder: " + zipEntry.getName());
        	    }
        	    
        	    if (zipEntry.isDirectory()) {
        	        if (!canonicalOutFile.exists() && !canonicalOutFile.mkdirs()) {
        	            throw new IOException("Failed to create directory: " + canonicalOutFile.getPath());
        	        }
        	    } else {
        	        File parentDir = canonicalOutFile.getParentFile();
        	        // Creates missing parents for file entries that arrive without a preceding
        	        // directory entry.
        	        if (!parentDir.exists() && !parentDir.mkdirs()) {
        	            throw new IOException("Failed to create parent directory: " + parentDir.getPath());
        	        }
        	        try (FileOutputStream fos = new FileOutputStream(canonicalOutFile)) {
        	            int bytesRead;
        	            // Reading stops once one more full buffer could pass the cap. For example,
        	            // with total 157,284,000, adding 4096 gives 157,288,096, which is over the
        	            // limit, so the loop ends and the check below aborts.
        	            while ((total + BUFFER_SIZE <= MAX_TOTAL_SIZE) && (bytesRead = zis.read(buffer)) != -1) {
        	                fos.write(buffer, 0, bytesRead);
        	                total += bytesRead;
        	            }
        	        }
        	    }

        	    // Directory entries count as well, and the limit trips only after the 51st entry
        	    // has been written.
        	    entries++;
        	    if (entries > MAX_FILES) {	    	
        	    	zis.close();
        	        LOGGER.severe("Too many files in zip: " + zipFile.getName());
        	        throw new IOException("TOO_MANY_FILES_TO_UNZIP");
        	    }

        	    // Check total size, fail if exceeding MAX_TOTAL_SIZE
        	    if (total + BUFFER_SIZE > MAX_TOTAL_SIZE) {
        	    	zis.close();
        	        LOGGER.severe("Unzipped content exceeds maximum allowed size: " + MAX_TOTAL_SIZE);
        	        throw new IOException("FILE_BEING_UNZIPED_IS_TOO_BIG");
        	    }
        	    zis.closeEntry();
        	}

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error unzipping file: " + zipFile.getName(), e);
            throw e;
        }
        LOGGER.info("Finished unzipping file: " + zipFile.getName());
        
    }
    
    /**
     * Holds the root, a sibling "Upgrade" directory reached through "..", and the shared folder
     * when one is configured; the entries are canonicalised only when compared in unZipFiles.
     */
    private void addWhitelistedPaths(){
		
			String rootDir = CommonUtil.getInstance().getRootDir();
			whitelistedPaths.add(rootDir + File.separator);
			whitelistedPaths.add(rootDir + File.separator + ".." + File.separator + "Upgrade" + File.separator);
			String sharedFolder = CommonUtil.getInstance().getSharedFolder();
			if(sharedFolder != null && !sharedFolder.isEmpty()){
				whitelistedPaths.add(sharedFolder);
			}
			LOGGER.log(Level.INFO, String.format("whitelistedPaths :: %s", whitelistedPaths));
		
	}
}
