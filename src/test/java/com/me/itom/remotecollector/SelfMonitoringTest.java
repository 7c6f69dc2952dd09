/*
 * Exercises self-monitoring of collectors: a handshake adds two RC_SM_POLL polled data for a
 * collector, and RCSMProvider.collectData acts on them. The test controls the provider's input by
 * writing Netflow_Sensor columns directly, then checks the STATE column, the collector object's
 * status and the events raised. Events are counted from an index taken before each scenario, so
 * events from other tests do not interfere.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.itom.remotecollector.server.sm.RCSMProvider;
import com.me.itom.remotecollector.server.sm.RemoteCollectorSMUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Self-monitoring of the collectors (job 25). Sensors 138 and 139. */
class SelfMonitoringTest {

	@BeforeAll
	static void setUp() throws Exception {
		RCTestSupport.server();
	}

	/** The active RC_SM_POLL polled data of one collector, as the poll engine hands them over. */
	static Vector<PolledData> smPolls(long id) {
		// The agent is matched against "rc" + id ignoring case.
		return PollAPI.getInstance().getActivePolledData("RC_SM_POLL").stream()
				.filter(pd -> pd.getAgent().equalsIgnoreCase("rc" + id)).collect(Collectors.toCollection(Vector::new));
	}

	static void set(String column, long value, long id) throws Exception {
		// Updates one column of one sensor's row; callers pass fixed column names.
		try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement(
				"update Netflow_Sensor set " + column + " = ? where SENSOR_ID = ?")) {
			ps.setLong(1, value);
			ps.setLong(2, id);
			ps.executeUpdate();
		}
	}

	static long state(long id) throws Exception {
		try (PreparedStatement ps = RelationalAPI.getConnection().prepareStatement("select STATE from Netflow_Sensor where SENSOR_ID = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				// Assumes the row exists; if it does not, the getLong call fails.
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	static List<Event> events(long id, int from) {
		List<Event> all = EventMgr.emgr.getEvents();
		// Keeps only events raised after index from whose entity is "RCCommunication_rc" + id.
		return all.subList(from, all.size()).stream().filter(e -> ("RCCommunication_rc" + id).equals(e.getEntity())).toList();
	}

	@Test
	void handshakeAddsSelfMonitoringPollsAndDeletePollerRemovesThem() throws Exception {
		RCTestSupport.handshake(139);
		Vector<PolledData> polls = smPolls(139);
		assertEquals(List.of("Poller_Communication", "Poller_Data_Processing"),
				polls.stream().map(PolledData::getName).sorted().toList());
		for (PolledData pd : polls) {
			assertEquals("rc139", pd.getParentObj());
			// Each self-monitoring poll belongs to the collector's object and runs every 60
			// seconds.
			assertEquals(60, pd.getPeriod());
		}
		// Called with the upper-case name; the test expects the communication poll to be gone
		// after it.
		RemoteCollectorSMUtil.getInstance().deletePoller("RC139");
		assertFalse(smPolls(139).stream().anyMatch(pd -> pd.getName().equals("Poller_Communication")));
	}

	@Test
	void lostAndRestoredCommunicationChangeStateStatusAndRaiseEvents() throws Exception {
		RCTestSupport.handshake(138);
		RCSMProvider provider = new RCSMProvider();
		// Events already raised are skipped by counting from this index.
		int from = EventMgr.emgr.getEvents().size();
		set("LAST_CONTACTED_TIME", System.currentTimeMillis() - 5 * 60000, 138);
		// A contact five minutes old makes the collector lost: state 2 and status 1.
		provider.collectData(smPolls(138));
		assertEquals(2, state(138));
		assertEquals(1, TopoAPI.getInstance().getByName("rc138").getStatus());
		// A second run with the same data raises no second DOWN event.
		provider.collectData(smPolls(138));
		List<Event> down = events(138, from);
		assertEquals(1, down.size());
		assertEquals(1, down.get(0).getSeverity());
		assertEquals("RCCommunication_DOWN_rc138", down.get(0).getAlarmCode());

		// Any request counts as contact, so the next run restores state 0, status 5 and an UP
		// event of severity 5.
		assertEquals(200, RCTestSupport.post("ReadFile", 138, null, null).status);
		provider.collectData(smPolls(138));
		assertEquals(0, state(138));
		assertEquals(5, TopoAPI.getInstance().getByName("rc138").getStatus());
		List<Event> up = events(138, from);
		assertEquals(2, up.size());
		assertEquals(5, up.get(1).getSeverity());
		assertEquals("RCCommunication_UP_rc138", up.get(1).getAlarmCode());

		set("BUILD_NO", 2900, 138);
		// With build 2900 the same stale contact no longer marks the collector lost; build 3100 is
		// restored afterwards for other tests.
		try {
			set("LAST_CONTACTED_TIME", System.currentTimeMillis() - 5 * 60000, 138);
			provider.collectData(smPolls(138));
			assertEquals(0, state(138));
		} finally {
			set("BUILD_NO", 3100, 138);
		}
	}
}
