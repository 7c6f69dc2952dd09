/*
 * Feeds containers to the module processors the way a collector does, by posting serialized
 * DataContainers to SendData, then checks where the data ended up. The possible places are the
 * collector's own read queue, the poll result receiver, the discovery and category handlers,
 * stored device metrics, or the RCDeploymentDetails table. Collectors 120 and 121 are handshaken
 * once before all tests, so each starts with a deployment row at status 0; 119 is used only for
 * start-up data. Priority 1 sends finish after the post returns, so those tests poll with
 * RCTestSupport.await, while priority 0 sends are asserted at once. Some tests call a processor's
 * processData directly to skip the transport.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.inventorymetricsdiscovery.DeviceMetricsUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.lan.UPSXmlParser;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.manageengine.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itom.remotecollector.server.dataprocessors.DiscoveryDataHandler;
import com.me.itom.remotecollector.server.dataprocessors.UpgradeConfigProcessor;
import com.me.itom.remotecollector.utils.RemotePollerUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the module processors do with the data collectors send: modules 3, 4, 5 and 10. */
class DataProcessorsTest {

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
		// Each handshake adds a deployment row (status 0) for the collector.
		RCTestSupport.handshake(120);
		RCTestSupport.handshake(121);
	}

	/**
	 * Wraps a payload with fixed "T3" identifiers and the given request type, then sets the
	 * sensor, the notification type that selects the module processor, and the priority.
	 */
	static DataContainer dc(Object payload, int type, int priority, String requestType, long sensor) throws Exception {
		DataContainer dc = DataContainerUtil.getDataContainer(payload, "T3", requestType, "T3");
		dc.setSensorID(String.valueOf(sensor));
		dc.setNotificationType(type);
		dc.setDataPriority(priority);
		return dc;
	}

	static void send(DataContainer dc) throws Exception {
		// The URL's sensor id is parsed back from the container, so dc must have been built with a
		// numeric sensor.
		RCTestSupport.Response r = RCTestSupport.post("SendData", Long.parseLong(dc.getSensorID()), null, RCTestSupport.serialize(dc));
		assertEquals(200, r.status);
	}

	/**
	 * A mutable copy of a one-entry map; the tests find these in the receiver's list by equals.
	 */
	static Map<String, String> map(String k, String v) {
		return new java.util.HashMap<>(Map.of(k, v));
	}

	/**
	 * Pairs alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	/**
	 * Adds a Server-category device with a fixed IP to the topology so processors can find it by
	 * name or moID.
	 */
	static OpManagerObject device(String name) throws Exception {
		OpManagerObject mo = new OpManagerObject();
		mo.setName(name);
		mo.setProperties(props("ipAddress", "10.0.0.9", "category", "Server"));
		TopoAPI.getInstance().addObject(mo);
		return mo;
	}

	/**
	 * Returns null instead of a number when the collector has no row, so "no row" is not mistaken
	 * for status 0.
	 */
	static Integer deploymentStatus(long sensor) throws Exception {
		try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("SELECT STATUS FROM RCDeploymentDetails WHERE REMOTECOLLECTORID = ?")) {
			ps.setLong(1, sensor);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : null;
			}
		}
	}

	@Test
	void deviceStartUpDataIsSentBackToTheCollector() throws Exception {
		OpManagerObject dev = device("t3dev119");
		// Registering the device in 119's cache is what puts its properties into the start-up
		// reply under its moID.
		RemotePollerUtil.getInstance().addDeviceInCache(119L, dev.getMoID());
		Properties before = HardwareSensorUtil.globalHardwareProps;
		// A known global hardware property is swapped in so the reply's globalHardwareProp entry
		// can be checked; finally restores the old one.
		HardwareSensorUtil.globalHardwareProps = props("hwAlert", "true");
		try {
			send(dc(new Properties(), 3, 1, "DEVICEPROPS_REQUEST", 119));
			// The reply is queued asynchronously, so ReadData is only posted once the session
			// holds data.
			RCTestSupport.await(() -> RCSessionHandler.getInstance().getRCSession("119").getStoredData() != null);
			DataContainer merged = (DataContainer) RCTestSupport.post("ReadData", 119, null, null).object();
			// ReadData returns one merged container whose payload is the list of queued
			// containers; the reply is expected first.
			DataContainer reply = ((List<DataContainer>) merged.getObjectData()).get(0);
			assertEquals(3, reply.getNotificationType());
			assertEquals("DeviceStartUpData", reply.getRequestType());
			Map<String, Properties> data = (Map<String, Properties>) reply.getObjectData();
			assertEquals("t3dev119", data.get(String.valueOf(dev.getMoID())).getProperty("name"));
			assertEquals("10.0.0.9", data.get(String.valueOf(dev.getMoID())).getProperty("ipAddress"));
			assertEquals("true", data.get("globalHardwareProp").getProperty("hwAlert"));
			assertTrue(UPSXmlParser.sentTo.contains("119"));
		} finally {
			HardwareSensorUtil.globalHardwareProps = before;
		}
	}

	@Test
	void pollResultsReachThePollResultReceiver() throws Exception {
		// Two distinct maps let the order be checked: each must arrive exactly once, a before b,
		// as in the sent list.
		Map<String, String> a = map("t3bulk", "a"), b = map("t3bulk", "b");
		send(dc(new ArrayList<>(List.of(a, b)), 4, 1, "DEVICE_BULKPOLL", 120));
		// Only b, the later item, is awaited; a's count and index are then checked against it.
		RCTestSupport.await(() -> OpManagerDataCollector.received.contains(b));
		List<Map<String, String>> got = OpManagerDataCollector.received;
		assertEquals(1, got.stream().filter(a::equals).count());
		assertTrue(got.indexOf(a) < got.indexOf(b));
	}

	@Test
	void pollResultRequestTypesAndOnDemandPath() throws Exception {
		Map<String, String> other = map("t3poll", "other"), down = map("t3poll", "down"), now = map("t3poll", "now");
		// The unknown request type is sent before DEVICE_DOWNPOLL, so once down has arrived the
		// test treats the other map as already dealt with.
		send(dc(other, 4, 1, "SOMETHING_ELSE", 120));
		send(dc(down, 4, 1, "DEVICE_DOWNPOLL", 120));
		RCTestSupport.await(() -> OpManagerDataCollector.received.contains(down));
		assertTrue(OpManagerDataCollector.received.contains(down));
		assertFalse(OpManagerDataCollector.received.contains(other), "an unknown request type is ignored");
		// Priority 0 is handled before the answer goes back.
		send(dc(now, 4, 0, "DEVICE_DOWNPOLL", 120));
		assertTrue(OpManagerDataCollector.received.contains(now));
	}

	@Test
	void discoveryDataIsHandedToDiscoveryByRequestType() throws Exception {
		Properties added = props("t3add", "1"), redisc = props("t3redisc", "1"), now = props("t3add", "now");
		// For ADDDEVICE and REDISCOVERDEVICE the first list element carries the profile properties
		// and the second the device properties; each must land in the matching field with poller
		// id 120.
		send(dc(new ArrayList<>(List.of(props("profile", "p"), added)), 5, 1, "ADDDEVICE", 120));
		send(dc(new ArrayList<>(List.of(props("profileID", "77"), redisc)), 5, 1, "REDISCOVERDEVICE", 120));
		// The category is expected lowercased as the poller key, "T3Cat" becoming "t3cat", and
		// removed from what is handed on.
		send(dc(props("category", "T3Cat", "t3filter", "1"), 5, 1, "DISCOVERYFILTER", 120));
		// Only the filter, sent last, is awaited; the two discovery records are then expected to
		// be there already.
		RCTestSupport.await(() -> CategoryHandler.pollers.containsKey("t3cat") && !CategoryHandler.pollers.get("t3cat").received.isEmpty());
		assertTrue(DiscoveryUtil.discovered.stream().anyMatch(d -> d.deviceProps().equals(added)
				&& d.profileProps().getProperty("profile").equals("p") && d.pollerID() == 120L));
		assertTrue(DiscoveryUtil.rediscovered.stream().anyMatch(d -> d.deviceProps().equals(redisc)
				&& "77".equals(d.profileId()) && d.pollerID() == 120L));
		assertEquals(props("t3filter", "1"), CategoryHandler.pollers.get("t3cat").received.get(0), "category is taken out, the rest handed on");
		// The on-demand path dispatches the same way, at once.
		send(dc(new ArrayList<>(List.of(props(), now)), 5, 0, "ADDDEVICE", 120));
		assertTrue(DiscoveryUtil.discovered.stream().anyMatch(d -> d.deviceProps().equals(now)));
	}

	@Test
	void deviceMetricsAreStoredAndHardwareChangeChecked() throws Exception {
		OpManagerObject dev = device("t3metrics");
		DiscoveryDataHandler handler = DiscoveryDataHandler.getInstance();
		// a device missing from the topology first: the rest of the batch is still processed
		handler.processData(dc(new ArrayList<>(List.of(props("deviceName", "t3absent", "LAST_UPDATED_TIME", "2024-01-31 10:15:00",
				"CLIMACADDRESS", "cc:dd"), props("deviceName", "t3metrics", "LAST_UPDATED_TIME", "2024-01-31 10:15:00",
				"RAM", "8", "CLIMACADDRESS", "aa:bb", "CLISERIALNUMBER", "SN1"))), 5, 1, "DEVICEMETRICS", 120));
		// The present device's metrics must be stored even though the batch began with a device
		// missing from the topology.
		Properties stored = DeviceMetricsUtil.getDeviceMetricsInfo("t3metrics").getMetrics();
		assertEquals("8", stored.getProperty("RAM"));
		assertNull(stored.getProperty("CLIMACADDRESS"), "MAC and serial are not stored as metrics");
		// MAC address and serial number are expected to reach inventory as a CLI update, keyed
		// without the CLI prefix.
		InventoryCollection.CliUpdate cli = InventoryCollection.updates.stream().filter(u -> u.device() == dev).findFirst().orElseThrow();
		assertEquals("aa:bb", cli.data().get("MACADDRESS"));
		assertEquals("SN1", cli.data().get("SERIALNUMBER"));
		assertTrue(DeviceMetricsUtil.hardwareChanges.stream().noneMatch(c -> c.device() == dev), "no check on the first report");

		// A later LAST_UPDATED_TIME with changed RAM should record a hardware change whose
		// previous metrics are the first report's and current ones the second's.
		handler.processData(dc(new ArrayList<>(List.of(props("deviceName", "t3metrics", "LAST_UPDATED_TIME", "2024-02-01 10:15:00",
				"RAM", "16"))), 5, 1, "DEVICEMETRICS", 120));
		DeviceMetricsUtil.HardwareChange change = DeviceMetricsUtil.hardwareChanges.stream().filter(c -> c.device() == dev).findFirst().orElseThrow();
		assertEquals("8", change.previous().getMetrics().getProperty("RAM"));
		assertEquals("16", change.current().getMetrics().getProperty("RAM"));
	}

	@Test
	void upgradeStatusIsWrittenForTheCollector() throws Exception {
		// This goes through SendData and the queue, so the status is awaited; "FILE RECEIVED" is
		// expected to become 13.
		send(dc(props("operation", "File status", "Status", "FILE RECEIVED"), 10, 1, "T3", 121));
		RCTestSupport.await(() -> {
			// deploymentStatus throws checked exceptions, so the lambda catches them and returns
			// false to keep polling.
			try {
				return Integer.valueOf(13).equals(deploymentStatus(121));
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(13, deploymentStatus(121));
	}

	@Test
	void upgradeStatusCodes() throws Exception {
		UpgradeConfigProcessor p = UpgradeConfigProcessor.getInstance();
		// Cases run in order on one row and an unmatched status leaves it unchanged: "folder
		// locked" keeps the 12 set just before it, and "WHATEVER" keeps the 8.
		String[][] cases = {
				{ "  poller ready to upgrade ", "12" }, // trimmed, case ignored
				{ "folder locked", "12" }, // later statuses match case exactly
				{ "FOLDER LOCKED", "6" },
				{ "UPGRADE FOLDER MISSING", "8" },
				{ "WHATEVER", "8" },
				{ "INSUFFICIENT DISK SPACE", "14" } };
		for (String[] c : cases) {
			p.processData(dc(props("operation", "File status", "Status", c[0]), 10, 1, "T3", 121));
			assertEquals(Integer.valueOf(c[1]), deploymentStatus(121), c[0]);
		}
		// The row holds 14 from the last case, so it only stays 14 if the "Other" operation is
		// ignored.
		p.processData(dc(props("operation", "Other", "Status", "UPGRADE FAILED"), 10, 1, "T3", 121));
		assertEquals(14, deploymentStatus(121), "other operations are ignored");
		// 120's row is still at the 0 its handshake wrote.
		assertEquals(0, deploymentStatus(120), "only the reporting collector's row changes");
	}
}
