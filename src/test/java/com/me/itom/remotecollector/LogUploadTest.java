/*
 * Checks how collector 122 uploads its logs and how old collector logs are purged. logZip builds a
 * zip with fileProps.properties (notification type 25001, collector 122) followed by one log file.
 * upload posts it to SendFile with a FILENAME and a SHA-256 Checksum header. The server unpacks it
 * later into LOGS_DIR/RemoteCollector/rc122, so tests wait for files to appear. The purge test
 * backdates files and runs the private deleteOldLogs by reflection.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.nms.util.FileConstants;
import com.me.itom.remotecollector.server.dataprocessors.RCLogsFileProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A collector's log upload (file module 25001) and the daily purge of old collector logs. */
class LogUploadTest {

	/**
	 * The RemoteCollector folder under the logs directory, which holds both the per-collector
	 * folders and the top-level files the purge looks at.
	 */
	static File rcLogs;

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
		// Collector 122 shakes hands before any of its uploads are sent.
		RCTestSupport.handshake(122);
		rcLogs = new File(FileConstants.LOGS_DIR, "RemoteCollector");
	}

	static byte[] logZip(String logName, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The properties entry comes first; the log follows as the second entry.
			zip.putNextEntry(new ZipEntry("fileProps.properties"));
			zip.write("notificationType=25001\ncollectorID=122\n".getBytes(StandardCharsets.ISO_8859_1));
			zip.putNextEntry(new ZipEntry(logName));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	static int upload(String zipName, byte[] zip, String checksum) throws Exception {
		// Only the HTTP status is returned; the tests judge the outcome by waiting for the
		// unpacked files.
		return RCTestSupport.post("SendFile", 122, Map.of("Content-Type", "application/zip", "FILENAME", zipName, "Checksum", checksum), zip).status;
	}

	static String sha256(byte[] b) throws Exception {
		// HexFormat.of() gives lowercase hex, which the second upload turns to uppercase.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
	}

	@Test
	void theLatestUploadReplacesTheCollectorsLogs() throws Exception {
		File folder = new File(rcLogs, "rc122");
		byte[] first = logZip("first.log", "1");
		upload("rclogs2.zip", first, sha256(first));
		RCTestSupport.await(() -> new File(folder, "first.log").isFile());

		byte[] last = logZip("last.log", "3");
		upload("rclogs4.zip", last, sha256(last).toUpperCase());
		RCTestSupport.await(() -> new File(folder, "last.log").isFile());
		assertTrue(new File(folder, "last.log").isFile(), "the checksum is compared ignoring case");
		// A new upload removes the folder's earlier files instead of adding to them.
		assertFalse(new File(folder, "first.log").exists(), "only the latest upload is kept");
	}

	@Test
	void dailyPurgeDeletesOnlyOldLogFiles() throws Exception {
		File sub = new File(rcLogs, "t3purge");
		sub.mkdirs();
		// Eight days in milliseconds (691200000), past the seven-day limit.
		long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
		File old = new File(rcLogs, "t3old.log"), fresh = new File(rcLogs, "t3new.log"), inSub = new File(sub, "t3old.log");
		for (File f : new File[] { old, fresh, inSub }) {
			Files.writeString(f.toPath(), "log");
		}
		// The dates are set after writing, since writing would reset them to now.
		old.setLastModified(eightDaysAgo);
		inSub.setLastModified(eightDaysAgo);
		File sixDays = new File(rcLogs, "t3six.log");
		Files.writeString(sixDays.toPath(), "log");
		// Six days old, so inside the limit, and it must survive.
		sixDays.setLastModified(System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000);

		// deleteOldLogs is not reachable from the test, so it is opened by reflection and run once
		// on the singleton.
		Method purge = RCLogsFileProcessor.class.getDeclaredMethod("deleteOldLogs");
		purge.setAccessible(true);
		purge.invoke(RCLogsFileProcessor.getInstance());

		assertFalse(old.exists(), "older than seven days");
		assertTrue(fresh.exists());
		assertTrue(sixDays.exists());
		assertTrue(inSub.exists(), "files in collector folders are left alone");
	}
}
