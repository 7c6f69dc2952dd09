/*
 * Drives the collector handshake against the test server. A hello Properties carrying MOProps,
 * AdditionalProps and wrapperProps is posted to SendData as module 1. answer() handles the
 * on-demand case, where the reply comes back in the response. In the queued case, readUntil polls
 * ReadData for the answer. Results are checked in the database through rows() and in the in-memory
 * key and topology caches. EncryptionKeysTest also uses rows() and CURRENT, and each test here
 * uses its own sensor ID.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.itom.remotecollector.server.model.RemoteCollector;
import com.me.itom.remotecollector.server.fw.RCModulePropHandler;
import com.me.itom.remotecollector.server.fw.RCODCommonDataFetcher;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The collector's handshake (module 1), on demand and queued, over HTTP. Sensors 107-109 and 140. */
class HandshakeTest {

	/**
	 * An SQL literal for the EXPIREDTIME that marks a key row as current; it is concatenated into
	 * queries, not bound as a parameter.
	 */
	static final String CURRENT = "TIMESTAMP '9999-12-30 00:00:00'";

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
	}

	@Test
	void onDemandHandshakeRecordsCollectorAndAnswersWithKeys() throws Exception {
		long id = 107;
		// Set before the handshake so that the reply's ModuleProps carries POLL_THREADS = 6.
		RCModulePropHandler.getInstance().updateProperty(id, "POLL_THREADS", "6");
		Properties hello = hello(id, props("site", "lab"), props("heap", "512"));
		// The first entry has a leading field before the interface name; both entries still get
		// their interface (eth0, eth1) as displayname in the fetch checked below.
		hello.put("EthernetAvailableList", new ArrayList<>(List.of("1,eth0,10.0.0.5", "eth1,10.0.0.6")));

		Properties reply = answer(id, hello);

		assertNotNull(reply);
		long serverID = Long.parseLong(reply.getProperty("SERVER_ENCRYPTION_KEY_ID"));
		long pollerID = Long.parseLong(reply.getProperty("POLLER_ENCRYPTION_KEY_ID"));
		// The key IDs in the reply must point at the current SERVER and POLLER rows that hold the
		// same key text.
		assertEquals(List.of(List.of(reply.getProperty("SERVER_ENCRYPTION_KEY"))),
				rows("select KEY from RCEncryptionKeys where ID = ? and REMOTECOLLECTORID = ? and TYPE = 'SERVER' and EXPIREDTIME = " + CURRENT, serverID, id));
		assertEquals(List.of(List.of(reply.getProperty("POLLER_ENCRYPTION_KEY"))),
				rows("select KEY from RCEncryptionKeys where ID = ? and REMOTECOLLECTORID = ? and TYPE = 'POLLER' and EXPIREDTIME = " + CURRENT, pollerID, id));
		assertEquals(reply.getProperty("SERVER_ENCRYPTION_KEY"), CommonUtil.getInstance().getServerEncryptionKey(id, Long.MAX_VALUE));
		assertEquals(reply.getProperty("POLLER_ENCRYPTION_KEY"), CommonUtil.getInstance().getPollerEncryptionKey(id, Long.MAX_VALUE));
		// The buffer size is compared as the exact string the server sends.
		assertEquals("157286400", reply.getProperty("MAX_ALLOWED_BUFFER_SIZE"));
		assertEquals("6", ((Map<?, ?>) reply.get("ModuleProps")).get("POLL_THREADS"));

		// The MO name comes from MOProps ("rc" + 107) and the build number 3100 is read back as a
		// Long.
		assertEquals(List.of(List.of("rc107", "RemoteCollector", 5, 3100L)),
				rows("select mo.NAME, mo.TYPE, mo.STATUS, rc.BUILD_NO from ManagedObject mo join RemoteCollector rc on mo.MOID = rc.MOID where rc.ID = ?", id));
		// wrapperProps are stored in the same table as AdditionalProps, with their names prefixed
		// by "Wrapper_".
		assertEquals(List.of(List.of("Wrapper_heap", "512"), List.of("site", "lab")),
				rows("select PROPNAME, PROPVAL from RemoteCollectorAdditionalProps where REMOTECOLLECTORID = ? order by PROPNAME", id));

		assertEquals(List.of("1,eth0,10.0.0.5", "eth1,10.0.0.6"), RCODCommonDataFetcher.getInstance().getEthernetData("107"));
		assertEquals(Map.of("EthernetList", List.of(Map.of("name", "1,eth0,10.0.0.5", "displayname", "eth0"),
				Map.of("name", "eth1,10.0.0.6", "displayname", "eth1"))),
				RCODCommonDataFetcher.getInstance().sendRequestToRemoteCollector("107", "NPS", "fetchEthernetData"));

		// The handshake also queues a FAILOVER notification, which the collector picks up through
		// ReadData.
		DataContainer standby = find(readUntil(id, "FAILOVER"), "FAILOVER");
		assertEquals(2, standby.getNotificationType());
		assertEquals(Map.of("isFailover", "false", "isPrimaryServer", "true", "isMickeyFOS", "false"), standby.getObjectData());
	}

	@Test
	void queuedHandshakeIsAnsweredThroughReadData() throws Exception {
		long id = 108;
		// ETHERNET_FULL is sent as an additional property, and no EthernetAvailableList is given.
		Properties hello = hello(id, props("ETHERNET_FULL", "eth9,10.0.0.9"), props());

		// The 1 as third container argument makes this a queued handshake, so the HTTP reply is an
		// empty 200 and the answer waits in the queue.
		RCTestSupport.Response sent = RCTestSupport.post("SendData", id, null, RCTestSupport.serialize(RCTestSupport.container(hello, 1, 1, id)));

		assertEquals(200, sent.status);
		assertEquals(0, sent.body.length);
		// The answer and FAILOVER may arrive in separate batches, so reading goes on until both
		// are seen.
		List<DataContainer> read = readUntil(id, "FAILOVER", "ID_REQUEST");
		DataContainer reply = find(read, "ID_REQUEST");
		assertEquals(1, reply.getNotificationType());
		Properties keys = (Properties) reply.getObjectData();
		assertEquals(CommonUtil.getInstance().getServerEncryptionKey(id, Long.MAX_VALUE), keys.getProperty("SERVER_ENCRYPTION_KEY"));
		assertEquals(String.valueOf(CommonUtil.getInstance().getLatestPollerEncryptionKeyID(id)), keys.getProperty("POLLER_ENCRYPTION_KEY_ID"));
		assertNotNull(find(read, "FAILOVER"));
		// no list in the handshake: the on-demand fetch falls back to the stored ETHERNET_FULL
		assertEquals(Map.of("EthernetList", List.of(Map.of("name", "eth9,10.0.0.9", "displayname", "eth9"))),
				RCODCommonDataFetcher.getInstance().sendRequestToRemoteCollector("108", "NPS", "fetchEthernetData"));
	}

	@Test
	void repeatHandshakeRotatesKeysAndUpdatesRecord() throws Exception {
		long id = 109;
		Properties first = answer(id, hello(id, props("site", "a"), props()));
		Properties second = answer(id, hello(id, props("site", "b"), props()));

		long firstID = Long.parseLong(first.getProperty("SERVER_ENCRYPTION_KEY_ID"));
		long secondID = Long.parseLong(second.getProperty("SERVER_ENCRYPTION_KEY_ID"));
		// The second handshake creates a newer server key, and only that key is still current.
		assertTrue(secondID > firstID);
		assertEquals(List.of(List.of(second.getProperty("SERVER_ENCRYPTION_KEY"))),
				rows("select KEY from RCEncryptionKeys where REMOTECOLLECTORID = ? and TYPE = 'SERVER' and EXPIREDTIME = " + CURRENT, id));
		// one record, now with what the collector reported
		assertEquals(List.of(List.of("rc109", "Linux")),
				rows("select mo.NAME, rc.OSNAME from ManagedObject mo join RemoteCollector rc on mo.MOID = rc.MOID where rc.ID = ?", id));
		// AdditionalProps are replaced, not merged: site=a is gone and only site=b remains.
		assertEquals(List.of(List.of("site", "b")),
				rows("select PROPNAME, PROPVAL from RemoteCollectorAdditionalProps where REMOTECOLLECTORID = ?", id));

		// a handshake without its property sets gets no answer and no new keys
		Properties broken = hello(id, props(), props());
		// Without AdditionalProps, the server sends an empty answer and leaves the latest key ID
		// at secondID.
		broken.remove("AdditionalProps");
		assertNull(answer(id, broken));
		assertEquals(secondID, CommonUtil.getInstance().getLatestServerEncryptionKeyID(id));
	}

	@Test
	void handshakeUpdatesTheRecordAnEarlierRunStored() throws Exception {
		long id = 140;
		// the rows an earlier run left; the topology holds nothing of them in memory
		rows("insert into ManagedObject (MOID, NAME, TYPE, DISPLAYNAME, STATUS, CLASSNAME) values (9140, 'rc140', 'RemoteCollector', 'rc140', 5, ?)", RemoteCollector.class.getName());
		rows("insert into RemoteCollector (ID, NAME, BUILD_NO, COLLECTOR_TYPE, TIMEDIFF, LASTUPDATETIME, READINTERVAL, WRITEINTERVAL, MOID) values (?, 'rc140', 3000, 'Poller', 0, 0, 5, 5, 9140)", id);
		Properties hello = hello(id, props(), props());
		((Properties) hello.get("MOProps")).putAll(props("osName", "Windows", "timeZone", "IST"));

		assertNotNull(answer(id, hello));

		// MOID, name and COLLECTOR_TYPE are kept, BUILD_NO moves from 3000 to 3100, and OS and
		// time zone are taken from MOProps.
		assertEquals(List.of(List.of(9140L, "rc140", 3100L, "Poller", "Windows", "IST")),
				rows("select MOID, NAME, BUILD_NO, COLLECTOR_TYPE, OSNAME, TIMEZONE from RemoteCollector where ID = ?", id));
		// After the handshake, the topology holds the collector with the stored ID, MOID and read
		// interval.
		RemoteCollector rc = (RemoteCollector) TopoAPI.getInstance().getByName("rc140");
		assertEquals(List.of(id, 9140L, 5), List.of(rc.getRemoteCollectorID(), rc.getMoID(), rc.getReadInterval()));
	}

	/**
	 * MOProps always carry name "rc" + id, build 3100, Linux and the current time as rcTime.
	 * Callers may add to or remove from the returned sets before sending.
	 */
	static Properties hello(long id, Properties additional, Properties wrapper) {
		Properties mo = props("name", "rc" + id, "buildNumber", "3100", "osName", "Linux");
		mo.setProperty("rcTime", String.valueOf(System.currentTimeMillis()));
		Properties p = new Properties();
		p.put("MOProps", mo);
		p.put("AdditionalProps", additional);
		p.put("wrapperProps", wrapper);
		return p;
	}

	/** An on-demand handshake; the answer's payload, or null for an empty answer. */
	static Properties answer(long id, Properties hello) throws Exception {
		// object() yields the deserialized reply container, or null when the response has no body.
		Object o = RCTestSupport.post("SendData", id, null, RCTestSupport.serialize(RCTestSupport.container(hello, 1, 0, id))).object();
		return o == null ? null : (Properties) ((DataContainer) o).getObjectData();
	}

	static Properties props(String... keyValues) {
		Properties p = new Properties();
		// Reads arguments as key/value pairs; an odd count makes keyValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	/** Reads the sensor's queue (call only when something is on its way) until each unique identifier was seen. */
	@SuppressWarnings("unchecked")
	static List<DataContainer> readUntil(long id, String... uniqueIdentifiers) throws Exception {
		List<DataContainer> read = new ArrayList<>();
		// At most four reads. If not every identifier turns up, what was read is returned anyway,
		// so a later find may give null.
		for (int i = 0; i < 4 && !seenAll(read, uniqueIdentifiers); i++) {
			Object o = RCTestSupport.post("ReadData", id, null, null).object();
			if (o != null) {
				// Each ReadData reply wraps its batch as a list of DataContainers in the object
				// data.
				read.addAll((List<DataContainer>) ((DataContainer) o).getObjectData());
			}
		}
		return read;
	}

	private static boolean seenAll(List<DataContainer> read, String... uniqueIdentifiers) {
		for (String u : uniqueIdentifiers) {
			if (find(read, u) == null) {
				return false;
			}
		}
		return true;
	}

	static DataContainer find(List<DataContainer> read, String uniqueIdentifier) {
		// Returns the first container with that unique identifier, or null if none.
		return read.stream().filter(d -> uniqueIdentifier.equals(d.getUniqueIdentifier())).findFirst().orElse(null);
	}

	/** Runs SQL on the server's database; the rows of a query, each as a list of column values. */
	static List<List<Object>> rows(String sql, Object... params) throws Exception {
		List<List<Object>> out = new ArrayList<>();
		try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameters are 1-based, so params[0] binds to the first placeholder.
				ps.setObject(i + 1, params[i]);
			}
			// execute() is true only when there is a result set; inserts and updates return an
			// empty list, which is how tests use rows() to change data.
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					while (rs.next()) {
						List<Object> row = new ArrayList<>();
						for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
							// Values are kept as the driver's objects, which is why expectations
							// use 3100L and 4L.
							row.add(rs.getObject(c));
						}
						out.add(row);
					}
				}
			}
		}
		return out;
	}
}
