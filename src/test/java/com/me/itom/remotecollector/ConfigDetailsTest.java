/*
 * Checks what ConfigDetailsHandler queues for collector 118 by calling its public methods and then
 * reading the session queue back with HandshakeTest's readUntil and find helpers. The standby test
 * rewrites static failover fields on ITOMFosUtil, FailOverUtil and BEFailOverManager step by step,
 * and each expected property set shows which keys that setup adds. A finally block puts every
 * field back so later test classes see the defaults. The log test narrows RCSessionHandler's
 * session map by reflection so a broadcast reaches only this collector. Both tests rely on
 * RCTestSupport.server() having started the shared server first.
 */
package com.me.itom.remotecollector;

import static com.me.itom.remotecollector.HandshakeTest.find;
import static com.me.itom.remotecollector.HandshakeTest.props;
import static com.me.itom.remotecollector.HandshakeTest.readUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.me.itom.framework.fos.ITOMFosUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.util.FailOverUtil;
import com.me.itom.remotecollector.server.communication.RCSession;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itom.remotecollector.server.handlers.ConfigDetailsHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What ConfigDetailsHandler sends to collectors, as the collector reads it. Sensor 118. */
class ConfigDetailsTest {

	static final long ID = 118;
	static final ConfigDetailsHandler HANDLER = ConfigDetailsHandler.getInstance();

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
	}

	@Test
	void standbyDetailsFollowTheFailoverSetup() throws Exception {
		// With every failover flag at its default only the three base keys come back, so a flag
		// left set by another test would show up here.
		assertEquals(props("isFailover", "false", "isPrimaryServer", "true", "isMickeyFOS", "false"), standby());

		// The original property objects are kept for the finally block; the boolean and string
		// fields are instead reset there to the false and null values this baseline showed.
		Properties conf = ITOMFosUtil.fosConfProps;
		Properties params = ITOMFosUtil.fosParams;
		Properties details = FailOverUtil.failoverDetails;
		try {
			ITOMFosUtil.mickeyFosEnabled = true;
			ITOMFosUtil.fosConfProps = props("http.poll.connectorport", "8060");
			// Multi-node with a virtual IP: the hosts are expected to come from the VIRTUAL_IP and
			// DR_VIRTUAL_IP params, the port from the connector port in the conf props, and
			// isPrimaryServer flips to false.
			ITOMFosUtil.mickeyMultiNodeFosEnabled = true;
			ITOMFosUtil.virtualIpEnabled = true;
			ITOMFosUtil.fosParams = props("VIRTUAL_IP", "10.0.0.1", "DR_VIRTUAL_IP", "10.0.0.2");
			assertEquals(props("isFailover", "true", "isPrimaryServer", "false", "isMickeyFOS", "true",
					"PrimaryHost", "10.0.0.1", "SecondaryHost", "10.0.0.2", "Port", "8060"), standby());

			// With multi-node off and virtual host names on, the details are expected to carry
			// commonIPorHost plus the two host names instead of the params.
			ITOMFosUtil.mickeyMultiNodeFosEnabled = false;
			ITOMFosUtil.virtualIpEnabled = false;
			ITOMFosUtil.virtualHNEnabled = true;
			ITOMFosUtil.virtualIPorHost = "opm-vip";
			ITOMFosUtil.primaryHostName = "opm-a";
			ITOMFosUtil.secondaryHostName = "opm-b";
			assertEquals(props("isFailover", "true", "isPrimaryServer", "false", "isMickeyFOS", "true", "commonIPorHost", "opm-vip",
					"PrimaryHost", "opm-a", "SecondaryHost", "opm-b", "Port", "8060"), standby());

			// the older failover: its details are passed on
			ITOMFosUtil.mickeyFosEnabled = false;
			// With the newer failover off and the old one on, isPrimaryServer stays true, oldFOS
			// is added and failoverDetails' entries are copied as they are.
			BEFailOverManager.opmFos = true;
			FailOverUtil.failoverDetails = props("StandbyHost", "opm-b", "StandbyPort", "80");
			assertEquals(props("isFailover", "true", "isPrimaryServer", "true", "isMickeyFOS", "false", "oldFOS", "true",
					"StandbyHost", "opm-b", "StandbyPort", "80"), standby());
		} finally {
			ITOMFosUtil.mickeyFosEnabled = false;
			ITOMFosUtil.mickeyMultiNodeFosEnabled = false;
			ITOMFosUtil.virtualIpEnabled = false;
			ITOMFosUtil.virtualHNEnabled = false;
			ITOMFosUtil.virtualIPorHost = null;
			ITOMFosUtil.primaryHostName = null;
			ITOMFosUtil.secondaryHostName = null;
			ITOMFosUtil.fosConfProps = conf;
			ITOMFosUtil.fosParams = params;
			FailOverUtil.failoverDetails = details;
			BEFailOverManager.opmFos = false;
		}
	}

	@Test
	void logRequestAndLogLevelReachTheCollector() throws Exception {
		// The request is expected as notification type 2 with the single property GETLOGFILE=TRUE.
		HANDLER.getLogFileFromRC(String.valueOf(ID));
		DataContainer request = find(readUntil(ID, "GETLOGFILE"), "GETLOGFILE");
		assertEquals(2, request.getNotificationType());
		assertEquals(props("GETLOGFILE", "TRUE"), request.getObjectData());

		// the log level goes to every session: only this test's session is in the map while it is sent,
		// so other test classes' queues stay as they are
		Field field = RCSessionHandler.class.getDeclaredField("rcSessions");
		field.setAccessible(true);
		RCSessionHandler sessions = RCSessionHandler.getInstance();
		@SuppressWarnings("unchecked")
		ConcurrentHashMap<String, RCSession> all = (ConcurrentHashMap<String, RCSession>) field.get(sessions);
		// A one-entry map holding only this collector's session, swapped in for the broadcast.
		ConcurrentHashMap<String, RCSession> mine = new ConcurrentHashMap<>(Map.of(String.valueOf(ID), sessions.getRCSession(String.valueOf(ID))));
		field.set(sessions, mine);
		try {
			HANDLER.updateLogLevel("FINE");
		} finally {
			// The original map goes back first; putIfAbsent then copies over any session
			// registered while the swap was in place, without replacing existing entries.
			field.set(sessions, all);
			mine.forEach(all::putIfAbsent);
		}
		// Reading happens after the restore because the message was already queued on the session
		// itself.
		DataContainer level = find(readUntil(ID, "LOGUPDATE"), "LOGUPDATE");
		assertEquals(2, level.getNotificationType());
		assertEquals(props("LOGLEVEL", "FINE"), level.getObjectData());
	}

	private static Object standby() throws Exception {
		// Sends the details, skips queued containers until FAILOVER, checks notification type 2
		// and returns the payload for comparison.
		HANDLER.sendStandByDetails(String.valueOf(ID));
		DataContainer sent = find(readUntil(ID, "FAILOVER"), "FAILOVER");
		assertEquals(2, sent.getNotificationType());
		return sent.getObjectData();
	}
}
