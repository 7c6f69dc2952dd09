/*
 * Checks how collector encryption keys rotate. EncryptDecryptUtil adds keys, and CommonUtil
 * resolves either the latest key or an older one by its ID. In the RCEncryptionKeys table, the
 * current pair is the one whose EXPIREDTIME equals HandshakeTest's CURRENT. Each test uses its own
 * sensor ID so its rows stay apart, and the start-up check is reached by reflection.
 */
package com.me.itom.remotecollector;

import static com.me.itom.remotecollector.HandshakeTest.CURRENT;
import static com.me.itom.remotecollector.HandshakeTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sensor.beans.SensorBean;
import com.me.itom.remotecollector.server.fw.EncryptDecryptUtil;
import com.me.itom.remotecollector.server.fw.RemoteCollectorHandler;
import com.me.itomagent.common.util.CommonUtil;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Encryption keys of collectors (EncryptDecryptUtil, held by CommonUtil). Sensors 115-116. */
class EncryptionKeysTest {

	/**
	 * The CommonUtil singleton from which each test reads key IDs and keys after
	 * EncryptDecryptUtil changes them.
	 */
	static final CommonUtil KEYS = CommonUtil.getInstance();

	@BeforeAll
	static void start() throws Exception {
		// The server must be up once for the class, since the key calls and rows() work on its
		// database.
		RCTestSupport.server();
	}

	@Test
	void newKeysReplaceOlderOnesWhichStayResolvableByID() throws Exception {
		long id = 115;
		EncryptDecryptUtil util = EncryptDecryptUtil.getInstance();
		util.addNewEncryptionKey(id, "p1", "s1");
		// The IDs of the first pair are kept so that, after rotation, they can be compared with
		// the new ones and still resolve the old keys.
		long s1 = KEYS.getLatestServerEncryptionKeyID(id);
		long p1 = KEYS.getLatestPollerEncryptionKeyID(id);
		util.addNewEncryptionKey(id, "p2", "s2");
		long s2 = KEYS.getLatestServerEncryptionKeyID(id);
		long p2 = KEYS.getLatestPollerEncryptionKeyID(id);

		assertTrue(s2 > s1 && p2 > p1);
		// Long.MAX_VALUE as the key ID gives the latest key: s2 here, not s1.
		assertEquals("s2", KEYS.getServerEncryptionKey(id, Long.MAX_VALUE));
		assertEquals("p2", KEYS.getPollerEncryptionKey(id, Long.MAX_VALUE));
		assertEquals("s1", KEYS.getServerEncryptionKey(id, s1));
		assertEquals("p1", KEYS.getPollerEncryptionKey(id, p1));
		String current = "select ID, KEY, TYPE from RCEncryptionKeys where REMOTECOLLECTORID = ? and EXPIREDTIME = " + CURRENT + " order by TYPE";
		// Ordering by TYPE puts POLLER before SERVER, and exactly one current row per type is
		// expected.
		assertEquals(List.of(List.of(p2, "p2", "POLLER"), List.of(s2, "s2", "SERVER")), rows(current, id));

		// only the server key is replaced: the poller key stays current
		util.addNewEncryptionKey(id, null, "s3");
		long s3 = KEYS.getLatestServerEncryptionKeyID(id);
		// The poller row keeps ID p2, while the server row moves to s3.
		assertEquals(List.of(List.of(p2, "p2", "POLLER"), List.of(s3, "s3", "SERVER")), rows(current, id));
		assertEquals("p2", KEYS.getPollerEncryptionKey(id, Long.MAX_VALUE));
	}

	@Test
	void startGivesNewKeysToCollectorsWithoutCurrentKeys() throws Exception {
		long id = 116;
		// Adding the collector gives it a first key pair, so oldServerID has a real value to
		// compare against.
		assertTrue(RemoteCollectorHandler.getInstance().addRemoteCollector(SensorBean.getSensor(id)));
		long oldServerID = KEYS.getLatestServerEncryptionKeyID(id);
		// Dates every key of sensor 116 one day back (86400000 ms), so none is current, which is
		// the case the start check handles.
		rows("update RCEncryptionKeys set EXPIREDTIME = ? where REMOTECOLLECTORID = ?", new Timestamp(System.currentTimeMillis() - 86400000L), id);

		startKeyCheck();

		List<List<Object>> current = rows("select ID, KEY, TYPE from RCEncryptionKeys where REMOTECOLLECTORID = ? and EXPIREDTIME = " + CURRENT + " order by TYPE", id);
		assertEquals(2, current.size());
		assertEquals("POLLER", current.get(0).get(2));
		assertEquals("SERVER", current.get(1).get(2));
		assertTrue((Long) current.get(1).get(0) > oldServerID);
		// the new keys are loaded from the table
		assertEquals(current.get(1).get(0), KEYS.getLatestServerEncryptionKeyID(id));
		assertEquals(current.get(1).get(1), KEYS.getServerEncryptionKey(id, Long.MAX_VALUE));
		assertEquals(current.get(0).get(1), KEYS.getPollerEncryptionKey(id, Long.MAX_VALUE));

		// a collector with current keys is left alone
		startKeyCheck();
		// Four rows: the pair from addRemoteCollector plus the pair from the first check; the
		// second check added nothing.
		assertEquals(List.of(List.of(4L)), rows("select count(*) from RCEncryptionKeys where REMOTECOLLECTORID = ?", id));
	}

	/** What EncryptDecryptUtil's creation at start runs: keys for collectors that have none. */
	private static void startKeyCheck() throws Exception {
		// checkAndAddEncKeys is not reachable from the test, so it is looked up and opened by
		// reflection.
		Method check = EncryptDecryptUtil.class.getDeclaredMethod("checkAndAddEncKeys");
		check.setAccessible(true);
		check.invoke(EncryptDecryptUtil.getInstance());
	}
}
