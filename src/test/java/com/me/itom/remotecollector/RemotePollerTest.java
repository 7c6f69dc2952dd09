/*
 * Checks how devices are assigned to remote pollers, through the DB handler and the util cache.
 * setUp handshakes sensors 136 and 137 with different collector types. Each test builds devices in
 * the host's topology, each with a 'stat' polled data, then moves or removes them. It then checks
 * the PollerToDeviceMapping row, the poller name on the polled data, and the containers the poller
 * picks up through ReadData. Containers are buffered in the shared seen list, so a message meant
 * for another test is kept for that test instead of being lost.
 */
package com.me.itom.remotecollector;

import static com.me.itom.remotecollector.RCTestSupport.post;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.itom.remotecollector.utils.RemotePollerDBHandler;
import com.me.itom.remotecollector.utils.RemotePollerUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Devices on remote pollers (job 24). Sensors 136 (type 3) and 137 (type 13); 147 and 148 as cache keys only. */
class RemotePollerTest {
	/**
	 * Containers fetched but not yet matched; read() takes out only the one it returns, so another
	 * test can still find the rest.
	 */
	static final List<DataContainer> seen = new ArrayList<>();
	static RemotePollerDBHandler h;
	/**
	 * Raised for each device so names and the last octet of the IP stay unique across all tests;
	 * about ten devices are made in all.
	 */
	static int next;

	@BeforeAll
	static void setUp() throws Exception {
		RCTestSupport.server();
		for (long id : new long[] { 136, 137 }) {
			// Each sensor handshakes twice.
			for (int i = 0; i < 2; i++) {
				Properties mo = new Properties();
				mo.setProperty("name", "rc" + id);
				mo.setProperty("buildNumber", "3100");
				// Type 3 for 136 and type 13 for 137; listRemotePollers later lists rc136 but not
				// rc137.
				mo.setProperty("collectorType", id == 136 ? "3" : "13");
				Properties p = new Properties();
				p.put("MOProps", mo);
				p.put("AdditionalProps", new Properties());
				p.put("wrapperProps", new Properties());
				post("SendData", id, null, RCTestSupport.serialize(RCTestSupport.container(p, 1, 0, id)));
			}
		}
		h = RemotePollerDBHandler.getInstance();
	}

	/** A device in the host's topology with its status ('stat') polled data. */
	static long device(String category, boolean snmp) throws Exception {
		String name = "t4-dev-" + (++next) + "-" + category.toLowerCase();
		OpManagerObject d = new OpManagerObject();
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("displayName", name.toUpperCase());
		p.setProperty("type", "Windows");
		p.setProperty("ipAddress", "10.44.0." + next);
		p.setProperty("category", category);
		p.setProperty("isSNMP", String.valueOf(snmp));
		p.setProperty("community", "public");
		p.setProperty("snmpport", "161");
		p.setProperty("version", "v2");
		p.setProperty("managed", "true");
		d.setProperties(p);
		TopoAPI.getInstance().addObject(d);
		PolledData pd = new PolledData();
		pd.setName("stat");
		pd.setAgent(name);
		// The oid and the name "stat" form, together with the agent, the key that statPoller()
		// looks up.
		pd.setOid("2.2.1.16");
		pd.setParentObj(name);
		pd.setProtocol("native");
		pd.setPeriod(300);
		pd.setActive(true);
		// An empty poller name means the host polls the device itself; statPoller() returns "" for
		// a device that has not been moved.
		pd.setPollerName("");
		assertTrue(PollAPI.getInstance().addPoll(pd));
		return d.getMoID();
	}

	static String name(long moid) {
		return TopoAPI.getInstance().getObjectByMoID(moid).getName();
	}

	static String statPoller(long moid) throws Exception {
		// The polled-data key is name, agent and oid joined by tabs, matching what device() set.
		return PollAPI.getInstance().getPolledData("stat\t" + name(moid) + "\t2.2.1.16").getPollerName();
	}

	/** The PollerToDeviceMapping row of the device as "pollerID/pollerName", or null. */
	static String mapping(long moid) throws Exception {
		try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(
				"select POLLERID, POLLERNAME from PollerToDeviceMapping where DEVICEMOID = ?")) {
			ps.setLong(1, moid);
			try (ResultSet rs = ps.executeQuery()) {
				// Reads only the first row; a device is expected to have at most one mapping.
				return rs.next() ? rs.getLong(1) + "/" + rs.getString(2) : null;
			}
		}
	}

	/** The payload of the first container of that request type the poller reads that matches. */
	static Object read(long poller, String requestType, Predicate<Object> match) throws Exception {
		// Up to 20 rounds; each round searches the buffer first, then fetches one more merged
		// batch and adds it.
		for (int i = 0; i < 20; i++) {
			for (Iterator<DataContainer> it = seen.iterator(); it.hasNext();) {
				DataContainer dc = it.next();
				if (dc.getSensorID().equals(String.valueOf(poller)) && requestType.equals(dc.getRequestType())
						&& match.test(dc.getObjectData())) {
					// Removed so the same container is never returned twice.
					it.remove();
					return dc.getObjectData();
				}
			}
			DataContainer merged = (DataContainer) post("ReadData", poller, null, null).object();
			// An empty ReadData body gives null here and fails at once, since nothing more can
			// arrive in this loop.
			assertNotNull(merged, requestType + " never reached " + poller);
			for (Object o : (List<?>) merged.getObjectData()) {
				seen.add((DataContainer) o);
			}
		}
		// fail() is generic and never returns, so it can stand in for the return value.
		return fail(requestType + " never reached " + poller);
	}

	@Test
	void devicesMovedToAPollerAreMappedPolledByItAndSentToIt() throws Exception {
		// Other tests also add devices to 136, so counts are checked relative to this baseline.
		int before = h.getDeviceCountForCollector(136);
		long srv = device("Server", true), rtr = device("Router", false), vm = device("VirtualMachine", false);
		// With true the call returns the upper-cased names of the devices it moved; VirtualMachine
		// is not an allowed category, so vm is skipped.
		assertEquals(List.of(name(srv).toUpperCase(), name(rtr).toUpperCase()), h.moveToRemotePoller(136L, List.of(srv, rtr, vm), true));
		assertEquals("136/rc136", mapping(srv));
		assertEquals("136/rc136", mapping(rtr));
		assertNull(mapping(vm));
		assertFalse(RemotePollerUtil.getInstance().isRCAllowedCategory(null));
		assertEquals("rc136", statPoller(srv));
		assertEquals("", statPoller(vm));
		// DeviceAdded carries a map from the moID, as a string, to that device's properties; both
		// moved devices arrive in one message.
		Map<?, ?> added = (Map<?, ?>) read(136, "DeviceAdded", o -> ((Map<?, ?>) o).containsKey(String.valueOf(srv)));
		assertEquals(2, added.size());
		Properties s = (Properties) added.get(String.valueOf(srv));
		assertEquals(name(srv), s.getProperty("name"));
		assertEquals("Server", s.getProperty("category"));
		assertEquals("161", s.getProperty("snmpport"));
		assertEquals("public", s.getProperty("community"));
		assertEquals("300", s.getProperty("period"));
		assertEquals("ICMP", s.getProperty("monProtocol"));
		// The router was made without SNMP, so it gets no snmpport.
		assertNull(((Properties) added.get(String.valueOf(rtr))).getProperty("snmpport"));

		assertEquals(before + 2, h.getDeviceCountForCollector(136));
		assertEquals(before + 2, RemotePollerUtil.getInstance().getDeviceCountForRemotePoller(136L));
		assertTrue(RemotePollerUtil.getInstance().getDevicesInPoller(136L).containsAll(List.of(srv, rtr)));
		int max = DiscoveryUtil.max_devices_per_remotecollector;
		// With a limit of before + 3, one more device still fits (before + 3) but two would exceed
		// it (before + 4).
		DiscoveryUtil.max_devices_per_remotecollector = before + 3;
		try {
			assertFalse(RemotePollerUtil.getInstance().countExceededForRemotePollerDevCount(136L, 1));
			assertTrue(RemotePollerUtil.getInstance().countExceededForRemotePollerDevCount(136L, 2));
			// Poller 148 has no devices, and before + 4 new ones is still over the limit.
			assertTrue(RemotePollerUtil.getInstance().countExceededForRemotePollerDevCount(148L, before + 4), "a poller with no devices");
		} finally {
			DiscoveryUtil.max_devices_per_remotecollector = max;
		}
		List<Map> pollers = h.listRemotePollers();
		// Pollers are listed as maps of NAME and a Long ID.
		assertTrue(pollers.contains(new HashMap<>(Map.of("NAME", "rc136", "ID", 136L))), pollers.toString());
		assertFalse(pollers.stream().anyMatch(p -> "rc137".equals(p.get("NAME"))));
	}

	@Test
	void cacheKeepsConcurrentAddsAndARefreshHoldsOnlyTheTable() throws Exception {
		RemotePollerUtil util = RemotePollerUtil.getInstance();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<?>> adds = new ArrayList<>();
		for (long first = 0; first < 4; first++) {
			long from = first;
			adds.add(pool.submit(() -> {
				// Thread k adds k, k + 4, k + 8 and so on, so the four threads add 100000 ids each
				// and no id twice.
				for (long m = from; m < 400000; m += 4) {
					util.addDeviceInCache(147L, 147_000_000L + m);
				}
				return null;
			}));
		}
		for (Future<?> f : adds) {
			// get() rethrows any exception from an add.
			f.get();
		}
		pool.shutdown();
		// Exactly 400000 distinct non-null ids means no concurrent add was lost.
		assertEquals(400000, util.getDevicesInPoller(147L).stream().filter(Objects::nonNull).distinct().count());
		// One device is moved so that the mapping table has a row for 136.
		h.moveToRemotePoller(136L, List.of(device("Server", true)));
		// Rebuilds the cache from the table, so 147, which has no rows there, drops to zero.
		util.refreshCache();
		assertEquals(0, util.getDeviceCountForRemotePoller(147L));
		assertEquals(h.getDeviceCountForCollector(136), util.getDeviceCountForRemotePoller(136L));
	}

	@Test
	void deviceMetricsRequestHoldsAllPropertiesOrNone() throws Exception {
		long srv = device("Server", true);
		// With the SNMP server, the answer includes its port and the HARDWAREDETAILS flag.
		Properties p = RemotePollerUtil.getInstance().fetchDeviceMetricsFromPoller(TopoAPI.getInstance().getObjectByMoID(srv), true);
		assertEquals("161", p.getProperty("snmpport"));
		assertEquals("true", p.getProperty("HARDWAREDETAILS"));
		OpManagerObject noAddress = new OpManagerObject();
		noAddress.setName("t4-no-address");
		noAddress.setType("Windows");
		// A device with no IP address gives null, not a partial set of properties.
		assertNull(RemotePollerUtil.getInstance().fetchDeviceMetricsFromPoller(noAddress, true));
	}

	@Test
	void removedOrMovedDevicesLeaveTheirOldPoller() throws Exception {
		long a = device("Server", true), b = device("Switch", true);
		h.moveToRemotePoller(136L, List.of(a, b));
		// Id 987654321 is not a device, so only a's name is returned.
		assertEquals(List.of(name(a).toUpperCase()), h.removeDevicesFromPoller(List.of(a, 987654321L)));
		assertNull(mapping(a));
		assertEquals("", statPoller(a));
		assertFalse(RemotePollerUtil.getInstance().isRemotePollerDevice(a));
		// DeviceDeleted carries the list of moIDs removed.
		assertEquals(List.of(a), read(136, "DeviceDeleted", o -> ((List<?>) o).contains(a)));

		// Moving b from 136 to 137 sends a delete to 136 and an add to 137.
		h.moveToRemotePoller(137L, List.of(b));
		assertEquals("137/rc137", mapping(b));
		assertEquals("rc137", statPoller(b));
		assertFalse(RemotePollerUtil.getInstance().isDeviceInPoller(136L, b));
		assertEquals(List.of(b), read(136, "DeviceDeleted", o -> ((List<?>) o).contains(b)));
		assertEquals(1, ((Map<?, ?>) read(137, "DeviceAdded", o -> ((Map<?, ?>) o).containsKey(String.valueOf(b)))).size());
	}

	@Test
	void changedDevicePropertiesReachItsPoller() throws Exception {
		long a = device("Server", true);
		h.moveToRemotePoller(136L, List.of(a));
		Properties mo = new Properties();
		mo.put("moID", String.valueOf(a));
		mo.put("snmpport", 1161);
		mo.put("managed", false);
		mo.put("pollInterval", 600);
		mo.put("color", "red");
		// Only "color" changed, which is not forwarded, so this call must send nothing that read()
		// could match.
		h.notifyRemotePoller(mo, List.of("color"));
		h.notifyRemotePoller(mo, List.of("snmpport", "managed", "pollInterval", "color"));
		// Forwarded keys are renamed (managed to isManaged, pollInterval to period), values become
		// strings, and color is left out.
		Properties expected = new Properties();
		expected.setProperty("snmpport", "1161");
		expected.setProperty("isManaged", "false");
		expected.setProperty("period", "600");
		// The payload maps the Long moID to the changed properties.
		assertEquals(Map.of(a, expected), read(136, "DevicePropUpdated", o -> ((Map<?, ?>) o).containsKey(a)));
	}

	@Test
	void deletingAPollersDevicesRemovesThemFromTheServer() throws Exception {
		long a = device("Server", false), b = device("Router", false);
		String na = name(a), nb = name(b);
		h.moveToRemotePoller(137L, List.of(a, b));
		// Removes every device of poller 137 from both the topology and the ManagedObject table.
		h.deleteRCDevices(137L);
		assertNull(TopoAPI.getInstance().getByName(na));
		assertNull(TopoAPI.getInstance().getByName(nb));
		try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(
				"select count(*) from ManagedObject where MOID in (?, ?)")) {
			ps.setLong(1, a);
			ps.setLong(2, b);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		}
	}
}
