/*
 * Exercises the host-to-collector send paths of DataTransferAPIs and RCSessionHandler, then plays
 * the collector by reading batches through ReadData or files through ReadFile. Data sends are
 * checked for their container fields, for fan-out to a set of sensors or to every sensor
 * SensorBean knows, and for per-collector encryption with the server key a handshake returns. File
 * sends are checked for the zip the collector receives, its checksum header and which paths are
 * accepted. Sends to all reach every registered sensor, so those tests drain the other queues to
 * leave them empty for later tests and classes.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.sensor.beans.SensorBean;
import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.communication.RCSession;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DCSecurityImpl;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The host sends data and files to one, several or all collectors; the collectors read them. */
class DataTransferAPIsTest {

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
	}

	static Properties payload(String v) {
		Properties p = new Properties();
		p.setProperty("t3", v);
		return p;
	}

	/** What the collector reads: the containers of the next batch queued for it. */
	static List<DataContainer> read(long sensor) throws Exception {
		// Waits until something is queued; the assertNotNull then names the sensor whose wait ran
		// out.
		RCSession session = RCSessionHandler.getInstance().getRCSession(String.valueOf(sensor));
		RCTestSupport.await(() -> session.getStoredData() != null);
		assertNotNull(session.getStoredData(), "nothing queued for " + sensor);
		// ReadData returns one container for the sensor whose payload is the list of queued
		// containers, and its sensor id must match.
		DataContainer merged = (DataContainer) RCTestSupport.post("ReadData", sensor, null, null).object();
		assertEquals(String.valueOf(sensor), merged.getSensorID());
		return (List<DataContainer>) merged.getObjectData();
	}

	/** Reads batches until the container with that unique identifier (a handshake queues others). */
	static DataContainer find(long sensor, String uniqueIdentifier) throws Exception {
		// The loop has no bound of its own: once the queue stays empty, read's wait and
		// assertNotNull fail the test.
		while (true) {
			for (DataContainer dc : read(sensor)) {
				if (uniqueIdentifier.equals(dc.getUniqueIdentifier())) {
					return dc;
				}
			}
		}
	}

	/** Takes every queued batch out of the sensor's queue; the containers they held. */
	static List<DataContainer> drain(long sensor) {
		RCSession session = RCSessionHandler.getInstance().getRCSession(String.valueOf(sensor));
		List<DataContainer> queued = new ArrayList<>();
		// Each batch is deleted after copying so getStoredData moves to the next, stopping at
		// null; unlike read, this does not wait.
		for (DataContainer batch; (batch = session.getStoredData()) != null; session.deleteData()) {
			queued.addAll((List<DataContainer>) batch.getObjectData());
		}
		return queued;
	}

	/**
	 * Reads a private DataContainer field by reflection, used here for the raw encrypted bytes and
	 * the key id.
	 */
	static Object field(DataContainer dc, String name) throws Exception {
		Field f = DataContainer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(dc);
	}

	/** The collector's side: the raw payload decrypted with a server key it holds. */
	static Object decrypt(DataContainer dc, String key) throws Exception {
		// Decrypts the raw objectData bytes rather than getObjectData's result, so a wrong key
		// shows up as GeneralSecurityException.
		byte[] plain = new DCSecurityImpl().decrypt((byte[]) field(dc, "objectData"), key);
		return RCTestSupport.deserialize(plain);
	}

	@Test
	void sendDataToOneCollector() throws Exception {
		// A single target sensor given as a string; exactly one container is expected, with the
		// given identifiers, type 13, the payload unchanged and no user properties.
		assertTrue(DataTransferAPIs.sendData(payload("one"), 13, 1, "T3_ONE", "T3_RT", "T3_MT", "123"));
		List<DataContainer> got = read(123);
		assertEquals(1, got.size());
		DataContainer dc = got.get(0);
		assertEquals("T3_ONE", dc.getUniqueIdentifier());
		assertEquals("T3_RT", dc.getRequestType());
		assertEquals(13, dc.getNotificationType());
		assertEquals("123", dc.getSensorID());
		assertEquals(payload("one"), dc.getObjectData());
		assertTrue(dc.getUserProperties().isEmpty());
	}

	@Test
	void sendDataToSeveralCollectors() throws Exception {
		// Both collectors may hold older containers, so find skips ahead to T3_SEVERAL; each copy
		// must carry its own sensor id.
		assertTrue(DataTransferAPIs.sendDataToRemoteCollectors(payload("several"), 13, 1, "T3_SEVERAL", "T3_RT", "T3_MT", Set.of("124", "125")));
		for (long sensor : new long[] { 124, 125 }) {
			DataContainer dc = find(sensor, "T3_SEVERAL");
			assertEquals(String.valueOf(sensor), dc.getSensorID());
			assertEquals(payload("several"), dc.getObjectData());
		}
	}

	@Test
	void sendDataToAllRegisteredCollectors() throws Exception {
		// A null target means every registered sensor.
		assertTrue(DataTransferAPIs.sendData(payload("all"), 13, 1, "T3_ALL", "T3_RT", "T3_MT", null));
		assertEquals(payload("all"), find(123, "T3_ALL").getObjectData());
		// The other registered sensors each got it too; take it out of their queues again.
		for (Long id : SensorBean.getAllSensors().keySet()) {
			if (id == 123) {
				continue;
			}
			List<DataContainer> queued = drain(id);
			// Every other sensor is drained, but only ids 119 to 128 are checked to hold exactly
			// one T3_ALL copy addressed to them.
			if (id >= 119 && id <= 128) {
				assertEquals(1, queued.stream().filter(d -> d.getUniqueIdentifier().equals("T3_ALL") && d.getSensorID().equals(String.valueOf(id))).count(), "sensor " + id);
			}
		}
	}

	@Test
	void encryptedDataDecryptsOnlyWithTheCollectorsOwnServerKey() throws Exception {
		// Each handshake returns a server encryption key and its id; the two collectors get
		// different keys, which is what makes the cross-decrypt checks fail.
		Properties keys124 = RCTestSupport.handshake(124), keys125 = RCTestSupport.handshake(125);
		String key124 = keys124.getProperty("SERVER_ENCRYPTION_KEY"), key125 = keys125.getProperty("SERVER_ENCRYPTION_KEY");
		// The trailing true asks for encryption; the container must carry 124's key id, and
		// decrypting with 125's key must throw.
		assertTrue(DataTransferAPIs.sendData(payload("secret"), 13, 1, "T3_ENC", "T3_RT", "T3_MT", "124", true));
		DataContainer dc = find(124, "T3_ENC");
		assertEquals(keys124.getProperty("SERVER_ENCRYPTION_KEY_ID"), field(dc, "encryptionKeyID"));
		assertEquals(payload("secret"), decrypt(dc, key124));
		assertThrows(GeneralSecurityException.class, () -> decrypt(dc, key125));

		// One container handed to several collectors, as a send to all does: each copy is sealed
		// with that collector's key.
		DataContainer shared = DataContainerUtil.getDataContainer(payload("shared"), "T3_ENC2", "T3_RT", "T3_MT", true);
		shared.setDataPriority(1);
		assertTrue(RCSessionHandler.getInstance().sendDataToRemoteCollector("124", shared, 13));
		assertTrue(RCSessionHandler.getInstance().sendDataToRemoteCollector("125", shared, 13));
		DataContainer for124 = find(124, "T3_ENC2"), for125 = find(125, "T3_ENC2");
		assertEquals(payload("shared"), decrypt(for124, key124));
		assertEquals(payload("shared"), decrypt(for125, key125));
		assertThrows(GeneralSecurityException.class, () -> decrypt(for125, key124));
		// A collector with no key yet (103 never does its handshake) gets it plain, not sealed for another.
		assertTrue(RCSessionHandler.getInstance().sendDataToRemoteCollector("103", shared, 13));
		DataContainer for103 = find(103, "T3_ENC2");
		// Without a key the key id stays null and getObjectData returns the payload as sent.
		assertNull(field(for103, "encryptionKeyID"));
		assertEquals(payload("shared"), for103.getObjectData());

		// An encrypted send to all goes on past the collectors that have no key.
		assertTrue(DataTransferAPIs.sendData(payload("all"), 13, 1, "T3_ENCALL", "T3_RT", "T3_MT", null, true));
		assertEquals(payload("all"), decrypt(find(124, "T3_ENCALL"), key124));
		assertEquals(payload("all"), decrypt(find(125, "T3_ENCALL"), key125));
		assertEquals(payload("all"), find(103, "T3_ENCALL").getObjectData());
		// The other collectors got it too; leave no queue holding it for the other tests.
		for (Long id : SensorBean.getAllSensors().keySet()) {
			drain(id);
		}
	}

	@Test
	void sendFileToCollector() throws Exception {
		// The file is created under RCTestSupport.root; the next test shows paths outside it are
		// refused.
		File ppm = new File(RCTestSupport.root, "t3files/update.ppm");
		ppm.getParentFile().mkdirs();
		Files.writeString(ppm.toPath(), "ppm body");
		// Null extra properties are accepted; collector 126 should get a zip with the file under
		// its own name plus fileProps.properties holding the notification type.
		assertTrue(DataTransferAPIs.sendFileToRemoteCollectors(ppm.getPath(), 14, "126", null));

		RCTestSupport.Response r = RCTestSupport.post("ReadFile", 126, null, null);
		assertEquals(200, r.status);
		// The Checksum header must equal the lowercase hex SHA-256 of the response body.
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(r.body)), r.header("Checksum"));
		Map<String, String> entries = unzip(r.body);
		assertEquals("ppm body", entries.get("update.ppm"));
		Properties props = new Properties();
		props.load(new java.io.StringReader(entries.get("fileProps.properties")));
		assertEquals("14", props.getProperty("notificationType"));
	}

	@Test
	void onlyPpmAndZipFilesUnderTheRootAreQueued() throws Exception {
		File dir = new File(RCTestSupport.root, "t3files");
		dir.mkdirs();
		File zip = new File(dir, "bundle.zip"), txt = new File(dir, "notes.txt");
		Files.write(zip.toPath(), new byte[] { 1, 2, 3 });
		Files.writeString(txt.toPath(), "text");
		File outside = Files.createTempFile("t3outside", ".zip").toFile();
		try {
			// A .zip outside the root and a .txt inside it are both refused; only the .zip under
			// the root is queued.
			assertFalse(DataTransferAPIs.sendFileToRemoteCollectors(outside.getPath(), 14, "126", new Properties()));
			assertFalse(DataTransferAPIs.sendFileToRemoteCollectors(txt.getPath(), 14, "126", new Properties()));
			assertTrue(DataTransferAPIs.sendFileToRemoteCollectors(zip.getPath(), 14, "126", new Properties()));
		} finally {
			outside.delete();
		}
		Map<String, String> first = unzip(RCTestSupport.post("ReadFile", 126, null, null).body);
		assertEquals(Set.of("bundle.zip", "fileProps.properties"), first.keySet());
		// The second read finds nothing: the refused files were never queued and the file already
		// read is not offered again.
		assertEquals("No files found.", new String(RCTestSupport.post("ReadFile", 126, null, null).body), "a file read is not sent again");
	}

	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new java.util.HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				// ISO-8859-1 maps every byte to one char, so binary entries such as bundle.zip
				// convert without decoding errors.
				entries.put(e.getName(), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
			}
		}
		return entries;
	}
}
