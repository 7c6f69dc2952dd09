/*
 * Tests the lifecycle of collector records, in which RemoteCollectorHandler adds, updates and
 * deletes them, and RCDBUtil's cache and API listing, against the server that RCTestSupport starts
 * once. The checks read stored rows directly with HandshakeTest.rows and compare them with what
 * the handlers and caches report. Tests work on separate sensor ids. Where a test changes shared
 * state such as a sensor name, a sensor state, the mini-poller flag or the probe names, it
 * restores it in a finally block.
 */
package com.me.itom.remotecollector;

import static com.me.itom.remotecollector.HandshakeTest.props;
import static com.me.itom.remotecollector.HandshakeTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.sensor.beans.SensorBean;
import com.adventnet.sensor.util.SensorUtil;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itom.remotecollector.server.fw.RCDBUtil;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itom.remotecollector.server.model.RemoteCollector;
import com.me.itom.remotecollector.utils.RemotePollerUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.statuspoll.PingPatternHandler;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Collector records (RemoteCollectorHandler) and the collector cache and listing (RCDBUtil). Sensors 110-112, 117, 153-156. */
class CollectorRecordsTest {

	/**
	 * Column positions used by get(n) below: 0 name, 1 status, 2 build, 3 collector type, 4 OS
	 * name, 5 time difference, 6 last update time.
	 */
	static final String RECORD = "select mo.NAME, mo.STATUS, rc.BUILD_NO, rc.COLLECTOR_TYPE, rc.OSNAME, rc.TIMEDIFF, rc.LASTUPDATETIME"
			+ " from ManagedObject mo join RemoteCollector rc on mo.MOID = rc.MOID where rc.ID = ?";

	static RemoteCollectorHandler handler;

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
		handler = RemoteCollectorHandler.getInstance();
	}

	@Test
	void addAndDeleteCollector() throws Exception {
		long id = 110;
		// Adding from the sensor creates the ManagedObject and RemoteCollector rows, current
		// poller and server keys, two status-poll entries, a deployment row and a ping
		// registration, each checked below.
		assertTrue(handler.addRemoteCollector(SensorBean.getSensor(id)));

		// Status 5 is the value that makes isRemoteCollectorUp true later in this class.
		assertEquals(List.of(List.of("rc110", 5, 3100L, "RemoteCollector", "127.0.0.1")),
				rows("select mo.NAME, mo.STATUS, rc.BUILD_NO, rc.COLLECTOR_TYPE, rc.IPADDRESS from ManagedObject mo join RemoteCollector rc on mo.MOID = rc.MOID where rc.ID = ?", id));
		assertEquals(List.of(List.of("POLLER"), List.of("SERVER")),
				rows("select TYPE from RCEncryptionKeys where REMOTECOLLECTORID = ? and EXPIREDTIME = " + HandshakeTest.CURRENT + " order by TYPE", id));
		assertEquals(List.of(List.of("Poller_Communication"), List.of("Poller_Data_Processing")),
				rows("select NAME from PolledData where AGENT = 'rc110' and PROTOCOL = 'RC_SM_POLL' order by NAME"));
		assertEquals(List.of(List.of(3100L, 0)), rows("select BUILD_NUMBER, STATUS from RCDeploymentDetails where REMOTECOLLECTORID = ?", id));
		assertTrue(PingPatternHandler.collectors.contains(id));
		assertEquals("rc110", RCDBUtil.getInstance().getCollectorName(id));

		// a device the collector monitors
		ManagedObject device = new ManagedObject();
		device.setName("t2-dev-110");
		device.setType("Node");
		device.setDisplayName("t2-dev-110");
		TopoAPI.getInstance().addObject(device);
		// rows is also used for plain SQL writes. The cache is refreshed so that the delete sees
		// this device as the collector's.
		rows("insert into PollerToDeviceMapping values (?, 'rc110', ?)", id, device.getMoID());
		RemotePollerUtil.getInstance().refreshCache();

		// Deleting by name also removes the monitored device, the record and its poll entries, as
		// checked below.
		assertTrue(handler.deleteRemoteCollector("rc110"));

		assertEquals(List.of(), rows("select NAME from ManagedObject where NAME in ('rc110', 't2-dev-110')"));
		assertEquals(List.of(), rows("select ID from RemoteCollector where ID = ?", id));
		assertNull(TopoAPI.getInstance().getByName("t2-dev-110"));
		assertNull(handler.getRemoteCollector("rc110"));
		assertEquals(List.of(), rows("select NAME from PolledData where AGENT = 'rc110' and NAME = 'Poller_Communication'"));
	}

	@Test
	void updateRecordsReportedBuildAndCompletesUpgrade() throws Exception {
		long id = 111;
		rows("update Netflow_Sensor set BUILD_NO = '2900' where SENSOR_ID = ?", id);
		assertTrue(handler.addRemoteCollector(SensorBean.getSensor(id)));
		String deployment = "select BUILD_NUMBER, STATUS, NEXT_UPGRADE_VERSION from RCDeploymentDetails where REMOTECOLLECTORID = ?";
		// A build of 2900, below the 3000 that is available, is stored with upgrade status 1 and
		// 3000 as the next version; the listing shows the same status.
		assertEquals(List.of(List.of(2900L, 1, "3000")), rows(deployment, id));
		Map<String, Object> listed = listed("111");
		assertEquals(2900L, listed.get("buildVer"));
		assertEquals(1, listed.get("upgradeStatus"));
		assertEquals(0, listed.get("deviceCount"));

		Properties reported = props("name", "rc111", "buildNumber", "2950", "osName", "Windows");
		// A collector clock 330000 ms behind is expected to be stored as a time difference of
		// 300000.
		reported.setProperty("rcTime", String.valueOf(System.currentTimeMillis() - 330000));
		assertTrue(handler.updateRemoteCollector(reported));
		assertEquals(List.of("rc111", 5, 2950L, "RemoteCollector", "Windows", 300000L), rows(RECORD, id).get(0).subList(0, 6));
		// A reported build between the old one and the target leaves the upgrade pending with the
		// same next version.
		assertEquals(List.of(List.of(2950L, 1, "3000")), rows(deployment, id));

		assertTrue(handler.updateRemoteCollector(props("name", "rc111", "buildNumber", "3000")));
		assertEquals(3000L, rows(RECORD, id).get(0).get(2));
		// Reaching the target build ends the upgrade: status 0 and an empty next version.
		assertEquals(List.of(List.of(3000L, 0, "")), rows(deployment, id));

		// a collector clock that is not a number: nothing is recorded
		assertFalse(handler.updateRemoteCollector(props("name", "rc111", "buildNumber", "3100", "rcTime", "soon")));
		// The build is still 3000, so the failed update wrote nothing.
		assertEquals(3000L, rows(RECORD, id).get(0).get(2));
	}

	@Test
	void collectorTypeStatusAndContactTime() throws Exception {
		long id = 112;
		assertTrue(handler.addRemoteCollector(SensorBean.getSensor(id)));
		boolean miniPoller = NmsUtil.isMiniPollerEnabled;
		try {
			// The type string is stored as given and makes this collector count as a mini poller,
			// which also sets the global flag. The finally block puts back both the type and the
			// flag.
			handler.updateCollectorType(id, "1,3");
			assertEquals("1,3", rows(RECORD, id).get(0).get(3));
			assertEquals("1,3", RCDBUtil.getInstance().getRemoteCollectorType("112"));
			assertTrue(RCDBUtil.getInstance().isMiniPollerConfiguredID("112"));
			assertTrue(NmsUtil.isMiniPollerEnabled);
		} finally {
			handler.updateCollectorType(id, "RemoteCollector");
			NmsUtil.isMiniPollerEnabled = miniPoller;
		}
		// Once the type is "RemoteCollector" again, the collector no longer counts as a mini
		// poller.
		assertFalse(RCDBUtil.getInstance().isMiniPollerConfiguredID("112"));

		// The contact time goes to LASTUPDATETIME, and the listing shows it as a string of
		// milliseconds.
		handler.updateLastContactTime("112", 1700000000000L);
		assertEquals(1700000000000L, rows(RECORD, id).get(0).get(6));
		assertEquals("1700000000000", listed("112").get("lastContactTimeInMills"));

		// down: status 2 in the store, not up, and its session drops on-demand data
		handler.updateRemoteCollectorStatus(2, id);
		assertEquals(2, rows(RECORD, id).get(0).get(1));
		assertFalse(handler.isRemoteCollectorUp("112"));
		assertFalse(RCSessionHandler.getInstance().sendDataToRemoteCollector("112", RCTestSupport.container("x", 6, 0, id), 6));
		// Setting status 5 makes the collector up again, and the same send now succeeds.
		handler.updateRemoteCollectorStatus(5, id);
		assertEquals(5, rows(RECORD, id).get(0).get(1));
		assertTrue(handler.isRemoteCollectorUp("112"));
		assertTrue(RCSessionHandler.getInstance().sendDataToRemoteCollector("112", RCTestSupport.container("x", 6, 0, id), 6));
		// a sensor that is not in state 0 is not up, whatever its record says
		try {
			// Being up also depends on the sensor's state; the finally block returns the sensor to
			// state 0.
			SensorUtil.getInstance().updateSensorState(id, 2);
			assertFalse(handler.isRemoteCollectorUp("112"));
		} finally {
			SensorUtil.getInstance().updateSensorState(id, 0);
		}
	}

	@Test
	void cacheLookupsAndDeletingAProbesSensors() throws Exception {
		long id = 117;
		assertTrue(handler.addRemoteCollector(SensorBean.getSensor(id)));
		RCDBUtil cache = RCDBUtil.getInstance();
		// getCollectorsName returns an array, so it is wrapped in a list for contains. The id
		// lookups take the id as a string, but getCollectorIds holds longs.
		assertTrue(List.of(cache.getCollectorsName()).contains("rc117"));
		assertEquals("117", cache.getCollectorID("rc117"));
		assertTrue(cache.getCollectorIds().contains(id));
		assertEquals(Boolean.TRUE, cache.getPollerStatus("117"));

		// Setting PROBEID in the store and then refreshing the poller cache ties the collector to
		// probe 9117. The region lookup reports the name that probeNames maps 9117 to.
		rows("update ManagedObject set PROBEID = 9117 where NAME = 'rc117'");
		cache.refreshPollerCache();
		OpmeeHandler.probeNames.put("9117", "t2-probe");
		try {
			assertEquals("t2-probe", cache.getRegionID(id));
			// Deleting the probe by name removes its collectors: the sensor, the ManagedObject and
			// the record are all gone, as checked below.
			cache.deleteProbe("t2-probe");
		} finally {
			// Removed so that other tests do not see the added probe name.
			OpmeeHandler.probeNames.remove("9117");
		}
		assertNull(SensorBean.getSensor(id));
		assertEquals(List.of(), rows("select NAME from ManagedObject where NAME = 'rc117'"));
		assertEquals(List.of(), rows("select ID from RemoteCollector where ID = ?", id));
	}

	@Test
	void updateForANameWithNoSensorStillUpdatesTheRecord() throws Exception {
		long id = 156;
		assertTrue(handler.addRemoteCollector(SensorBean.getSensor(id)));
		// After the rename, no sensor has the name rc156, yet the update by that name still writes
		// the OS name to the record.
		rows("update Netflow_Sensor set SENSOR_NAME = 'rc156-renamed' where SENSOR_ID = ?", id);
		try {
			assertTrue(handler.updateRemoteCollector(props("name", "rc156", "buildNumber", "3100", "osName", "Solaris")));
			assertEquals("Solaris", rows(RECORD, id).get(0).get(4));
		} finally {
			rows("update Netflow_Sensor set SENSOR_NAME = 'rc156' where SENSOR_ID = ?", id);
		}
		// a collector that is not stored has no region
		assertNull(RCDBUtil.getInstance().getRegionID(155));
		assertNull(handler.getRegionIDForRemoteCollector("rc155"));
	}

	@Test
	void anUpgradeInProgressHidesTheUploadPageWhereverItIsListed() throws Exception {
		rows("update Netflow_Sensor set BUILD_NO = '2900' where SENSOR_ID = 153");
		rows("update Netflow_Sensor set BUILD_NO = '3000' where SENSOR_ID = 154");
		try {
			// rc153 is listed first with its upgrade in progress, rc154 after it with a build below the available pack
			assertTrue(handler.addRemoteCollector(SensorBean.getSensor(153)));
			assertTrue(handler.addRemoteCollector(SensorBean.getSensor(154)));
			assertEquals(1, listed("153").get("upgradeStatus"));
			// The page flag is false while rc153's upgrade is in progress, even with rc154, listed
			// after it, below the available pack.
			assertEquals(false, RCDBUtil.getInstance().getPollerDetailsForAPI().get("showDeployerUploadPage"));
		} finally {
			// Deleted in finally so that these collectors do not appear in the listing that other
			// tests read.
			handler.deleteRemoteCollector("rc153");
			handler.deleteRemoteCollector("rc154");
		}
	}

	@Test
	void aCollectorsPropertiesCarryItsMOIDBack() {
		RemoteCollector stored = new RemoteCollector();
		stored.setMOID(9153);
		RemoteCollector copy = new RemoteCollector();
		// Passing one collector's properties to another carries the MOID across.
		copy.setProperties(stored.getProperties());
		assertEquals(9153, copy.getMOID());
	}

	/** The collector's entry in the API listing. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> listed(String id) throws Exception {
		// The listing keeps ids as strings, so entries are matched by the string id. orElseThrow
		// fails the test when the collector is not listed.
		List<Map<String, Object>> list = (List<Map<String, Object>>) RCDBUtil.getInstance().getPollerDetailsForAPI().get("sensorList");
		return list.stream().filter(m -> id.equals(m.get("id"))).findFirst().orElseThrow();
	}
}
