/*
 * Drives a collector's side of the servlet over real HTTP against the one shared in-process
 * server, and checks both the answer and what the server did afterwards. Helpers build what a
 * collector would send: serialized poll containers, zip archives with a properties entry, and
 * SHA-256 checksums. The gate test flips static server-mode flags that the servlet reads in the
 * same JVM, and restores them before any later request. Several checks depend on order: a good
 * request is sent after the refused ones, and the test waits for it so that the refused ones have
 * had the same chance to be processed. Each test uses its own sensor id (101 to 106, plus 901), so
 * queues and folders never overlap.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.communication.RCDataHandlerImpl;
import com.me.itom.remotecollector.server.communication.RCSession;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A collector's requests through the servlet: the gate, SendData, ReadData, SendFile, ReadFile. */
class PollerDataCollectorTest {

	@BeforeAll
	static void start() throws Exception {
		// Safe to call from every test class, because the server is started only on the first call
		// and later calls reuse its port.
		RCTestSupport.server();
	}

	/** A class outside the allow-list that records being deserialized. */
	static class Gadget implements Serializable {
		/**
		 * Volatile because the server sets it on its own request thread and the test thread reads
		 * it.
		 */
		static volatile boolean deserialized;

		/**
		 * Runs only if the server actually builds a Gadget from the stream, so a false flag shows
		 * the body was refused before any object of this class was created.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			deserialized = true;
		}
	}

	/** A poll result (type 4, queued) as a collector sends it. */
	private static byte[] pollResult(long dataSensor, String marker) throws Exception {
		Map<String, String> m = new HashMap<>();
		// The "marker" key is what received() searches for later, and each request gets its own
		// marker value.
		m.put("marker", marker);
		DataContainer dc = DataContainerUtil.getDataContainer(m, "POLL", "DEVICE_DOWNPOLL", "POLLING");
		// The sensor id inside the container can differ from the one in the request headers; the
		// gate test uses this to send a container for 102 on a request made as 101.
		dc.setSensorID(String.valueOf(dataSensor));
		dc.setNotificationType(4);
		dc.setDataPriority(1);
		return RCTestSupport.serialize(dc);
	}

	private static boolean received(String marker) {
		// True as soon as any map the data collector has processed carries this marker.
		return OpManagerDataCollector.received.stream().anyMatch(m -> marker.equals(m.get("marker")));
	}

	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<>();
		// Reads the arguments as key, value pairs, so map("a", "1", "b", "2") gives {a=1, b=2}; an
		// odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private static String sha256(byte[] b) throws Exception {
		// Lowercase hex, 64 characters, in the same form that the Checksum header uses on both
		// SendFile and ReadFile.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
	}

	private static byte[] zip(Map<String, String> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				z.putNextEntry(new ZipEntry(e.getKey()));
				// Each map entry becomes one archive entry with its value stored as UTF-8 bytes.
				z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
		}
		// Taken after the try block, because closing the ZipOutputStream writes the central
		// directory, and without it the archive is incomplete.
		return bytes.toByteArray();
	}

	/** A collector's log upload (module 25001) as SendFile carries it. */
	static byte[] logsZip(long sensor, String logName, String text) throws Exception {
		Map<String, String> entries = new HashMap<>();
		// Tells the server which module the upload belongs to and which collector sent it.
		entries.put("fileProps.properties", "notificationType=25001\ncollectorID=" + sensor + "\n");
		entries.put(logName, text);
		return zip(entries);
	}

	private static RCTestSupport.Response sendFile(long sensor, String name, String checksum, byte[] body) throws Exception {
		// The Content-Type given here replaces the application/octet-stream that request() sets
		// first, because caller headers are applied after it.
		return RCTestSupport.post("SendFile", sensor, map("Content-Type", "application/zip", "FILENAME", name, "Checksum", checksum), body);
	}

	private static File incoming(long sensor, String name) {
		// Where the server keeps an uploaded archive for this sensor until it has been processed.
		return new File(RCTestSupport.root, "state/rc_incoming_files/zip/" + sensor + "/" + name);
	}

	private static File collectorLogs(long sensor) {
		// Where the server puts the unzipped log files of that collector.
		return new File(RCTestSupport.root, "logs/RemoteCollector/rc" + sensor);
	}

	@Test
	void requestGateRefusesWithoutProcessing() throws Exception {
		// A GET with valid sensor headers and no body is refused with 401.
		assertEquals(401, RCTestSupport.request("GET", "SendData", "101", "u101", null, null).status);
		List<String> refused = new ArrayList<>();
		// Each flag puts the server into one mode that must refuse data; the switch sets exactly
		// one of them per round.
		String[] flags = { "standby", "dbDown", "lite", "central" };
		for (String flag : flags) {
			String marker = "gate-" + flag;
			refused.add(marker);
			try {
				switch (flag) {
					case "standby" -> FailOverUtil.serverMode = "STANDBY";
					case "dbDown" -> NmsUtil.isDBConnectionAlive = false;
					case "lite" -> NmsUtil.isOPMLiteEdition = true;
					default -> NmsUtil.isCentral = true;
				}
				int status = RCTestSupport.post("SendData", 101, null, pollResult(101, marker)).status;
				// Any 4xx or 5xx status counts as a refusal in these modes.
				assertTrue(status >= 400, flag + " gave " + status);
			} finally {
				// All four flags are reset, even after a failed assertion, so that no later
				// request finds the server still refusing.
				FailOverUtil.serverMode = "PRIMARY";
				NmsUtil.isDBConnectionAlive = true;
				NmsUtil.isOPMLiteEdition = false;
				NmsUtil.isCentral = false;
			}
		}
		refused.add("gate-nan");
		// A sensor id that is not a number is answered with 400.
		assertEquals(400, RCTestSupport.request("POST", "SendData", "1x1", "u101", null, pollResult(101, "gate-nan")).status);
		refused.add("gate-unknown");
		// Sensor 999 lies outside the seeded range 101 to 160, so it is unknown and gets 401.
		assertEquals(401, RCTestSupport.request("POST", "SendData", "999", "u999", null, pollResult(999, "gate-unknown")).status);
		refused.add("gate-wrongid");
		// Sensor 101 presented with sensor 102's unique id gets 401.
		assertEquals(401, RCTestSupport.request("POST", "SendData", "101", "u102", null, pollResult(101, "gate-wrongid")).status);
		refused.add("gate-type");
		// An unknown requestType is answered with 400 even for a valid sensor.
		assertEquals(400, RCTestSupport.post("Other", 101, null, pollResult(101, "gate-type")).status);
		refused.add("gate-other-sensor");
		// The container names sensor 102 while the request headers name 101.
		assertTrue(RCTestSupport.post("SendData", 101, null, pollResult(102, "gate-other-sensor")).status >= 400);

		// A body that does not deserialize to a container is answered with 400, not taken.
		assertEquals(400, RCTestSupport.post("SendData", 101, null, RCTestSupport.serialize(new Gadget())).status);
		assertFalse(Gadget.deserialized, "a class outside the allow-list was deserialized");

		// Queued after the refused ones on the same pool: once it arrives, they would have too.
		assertEquals(200, RCTestSupport.post("SendData", 101, null, pollResult(101, "gate-ok")).status);
		// await gives up quietly after ten seconds, so the next assertTrue is the real check.
		RCTestSupport.await(() -> received("gate-ok"));
		assertTrue(received("gate-ok"));
		// None of the refused markers may have reached the data collector.
		for (String marker : refused) {
			assertFalse(received(marker), marker + " was processed");
		}
	}

	/**
	 * Posts ReadData and expects a single "MERGE" container for the sensor, whose payload is a
	 * list of containers of notification type 6; it returns their payloads in the order listed.
	 */
	@SuppressWarnings("unchecked")
	private static List<Object> readData(long sensor) throws Exception {
		RCTestSupport.Response r = RCTestSupport.post("ReadData", sensor, null, null);
		assertEquals(200, r.status);
		DataContainer merged = (DataContainer) r.object();
		assertEquals("MERGE", merged.getUniqueIdentifier());
		assertEquals(String.valueOf(sensor), merged.getSensorID());
		List<Object> payloads = new ArrayList<>();
		for (DataContainer inner : (List<DataContainer>) merged.getObjectData()) {
			assertEquals(6, inner.getNotificationType());
			payloads.add(inner.getObjectData());
		}
		return payloads;
	}

	@Test
	void readDataReturnsQueuedBatchMergedThenRemovesIt() throws Exception {
		// Seven containers of type 6 are queued for sensor 104.
		for (int i = 0; i < 7; i++) {
			assertTrue(DataTransferAPIs.sendData("p" + i, 6, 1, "ID" + i, "REQ", "TEST", "104"));
		}
		// A batch holds five entries, so seven queued items are read back as p0 to p4, then p5 and
		// p6.
		assertEquals(List.of("p0", "p1", "p2", "p3", "p4"), readData(104));
		// Reading the queue without writing it out does not remove the batch.
		assertNotNull(RCDataHandlerImpl.getInstance().sendDataToRemoteCollector("104"));
		assertEquals(List.of("p5", "p6"), readData(104));
		// Once the queue is empty, a new item forms a fresh batch of one.
		assertTrue(DataTransferAPIs.sendData("p7", 6, 1, "ID7", "REQ", "TEST", "104"));
		assertEquals(List.of("p7"), readData(104));
	}

	@Test
	@SuppressWarnings("unchecked")
	void queuedBatchesOutliveTheirSession() throws Exception {
		// Sensor 901 is outside the seeded range; the session works only from its own storage
		// folder.
		RCSession first = new RCSession("901");
		for (int i = 0; i < 6; i++) {
			// Six containers give a first batch of five and a second batch of one.
			first.sendDataToRemoteCollector(DataContainerUtil.getDataContainer("q" + i, "Q" + i, "REQ", "TEST"), 6);
		}
		assertNotNull(first.getStoredData());
		// A session made again on the same folder (as after a restart) reads the same batches.
		RCSession again = new RCSession("901");
		List<Object> payloads = new ArrayList<>();
		for (DataContainer inner : (List<DataContainer>) again.getStoredData().getObjectData()) {
			payloads.add(inner.getObjectData());
		}
		assertEquals(List.of("q0", "q1", "q2", "q3", "q4"), payloads);
		// Removes only the first stored batch, so a third session sees q5 as the head of what is
		// left.
		again.deleteData();
		DataContainer rest = new RCSession("901").getStoredData();
		assertEquals("q5", ((List<DataContainer>) rest.getObjectData()).get(0).getObjectData());
	}

	@Test
	void sendFileVerifiesStoresUnzipsAndHandsLogsToCollectorFolder() throws Exception {
		// The collector completes its handshake before uploading, as a real collector does.
		RCTestSupport.handshake(105);
		byte[] body = logsZip(105, "collector.log", "log-105");
		// The checksum is taken over exactly the bytes sent.
		assertEquals(200, sendFile(105, "logs105.zip", sha256(body), body).status);
		File log = new File(collectorLogs(105), "collector.log");
		// The archive is processed on another thread after the 200 answer, so the test waits for
		// the log file.
		RCTestSupport.await(log::isFile);
		assertEquals("log-105", Files.readString(log.toPath()));
		// The stored archive is deleted once processing is done.
		RCTestSupport.await(() -> !incoming(105, "logs105.zip").exists());
		assertFalse(incoming(105, "logs105.zip").exists(), "processed archive kept");
	}

	@Test
	void sendFileRefusesWrongChecksumAndDotDotName() throws Exception {
		RCTestSupport.handshake(106);
		byte[] body = logsZip(106, "bad.log", "bad-106");
		// The checksum of a single byte cannot match the body, so the upload gets 400 and nothing
		// is stored.
		assertEquals(400, sendFile(106, "bad106.zip", sha256(new byte[] { 1 }), body).status);
		assertFalse(incoming(106, "bad106.zip").exists(), "archive with a wrong checksum kept");
		// A file name beginning with ".." gets 403.
		assertEquals(403, sendFile(106, "..evil.zip", sha256(body), body).status);
		// No file may appear in the shared zip folder that is above the sensor folders.
		assertFalse(new File(RCTestSupport.root, "state/rc_incoming_files/zip/evil.zip").exists());

		// A good upload after them is processed; the refused ones never reached the logs folder.
		byte[] good = logsZip(106, "good.log", "good-106");
		assertEquals(200, sendFile(106, "good106.zip", sha256(good), good).status);
		RCTestSupport.await(() -> new File(collectorLogs(106), "good.log").isFile());
		assertTrue(new File(collectorLogs(106), "good.log").isFile());
		assertFalse(new File(collectorLogs(106), "bad.log").exists());
	}

	@Test
	void readFileSendsQueuedZipWithChecksumThenRemovesIt() throws Exception {
		// The file is placed under the server root, since only files under the root are queued
		// (checked at the end of this test).
		File dir = new File(RCTestSupport.root, "outgoing-106");
		dir.mkdirs();
		File pack = new File(dir, "pack106.ppm");
		Files.writeString(pack.toPath(), "pack-106");
		Properties props = new Properties();
		props.setProperty("version", "7");
		// Queues the file for sensor 106 with notification type 7 and extra properties.
		assertTrue(DataTransferAPIs.sendFileToRemoteCollectors(pack.getAbsolutePath(), 7, "106", props));

		RCTestSupport.Response r = RCTestSupport.post("ReadFile", 106, null, null);
		assertEquals(200, r.status);
		// The Checksum header is the SHA-256 of the response body.
		assertEquals(sha256(r.body), r.header("Checksum"));
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(r.body))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;) {
				// ISO-8859-1 maps each byte to one char, so the entry text comes back unchanged.
				entries.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		assertEquals("pack-106", entries.get("pack106.ppm"));
		Properties sent = new Properties();
		sent.load(new java.io.StringReader(entries.get("fileProps.properties")));
		// The properties entry carries the notification type and also the properties that were
		// passed in.
		assertEquals("7", sent.getProperty("notificationType"));
		assertEquals("7", sent.getProperty("version"));

		// A second read finds the queue empty and gets this plain-text answer.
		assertEquals("No files found.", new String(RCTestSupport.post("ReadFile", 106, null, null).body, StandardCharsets.UTF_8));
		String[] left = new File(RCTestSupport.root, "state/rc_outgoing_files/106").list();
		// list() returns null if the folder is gone, which counts the same as an empty folder.
		assertEquals(0, left == null ? 0 : left.length, "sent zip left on disk");

		// Only .ppm and .zip files under the root are queued.
		File text = new File(dir, "notes.txt");
		Files.writeString(text.toPath(), "x");
		// The return value is not checked here; the final ReadFile shows that nothing was queued.
		DataTransferAPIs.sendFileToRemoteCollectors(text.getAbsolutePath(), 7, "106", null);
		// A temporary file lies outside the server root, and the test expects it to be refused.
		File outside = File.createTempFile("outside", ".zip");
		try {
			assertFalse(DataTransferAPIs.sendFileToRemoteCollectors(outside.getAbsolutePath(), 7, "106", null));
		} finally {
			outside.delete();
		}
		assertEquals("No files found.", new String(RCTestSupport.post("ReadFile", 106, null, null).body, StandardCharsets.UTF_8));
	}
}
