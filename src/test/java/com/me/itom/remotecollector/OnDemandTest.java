package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.*;

import com.me.itom.remotecollector.server.communication.DataTransferAPIs;
import com.me.itom.remotecollector.server.communication.RCSession;
import com.me.itom.remotecollector.server.communication.RCSessionHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** On-demand requests to a collector: answered through module 6, matched on requestID, or timed out. */
class OnDemandTest {

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
	}

	/** The host's call, on its own thread; timeout 0 takes the overload without one. */
	static CompletableFuture<Object> request(String question, long sensor, int timeout) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return timeout == 0
						? DataTransferAPIs.sendOnDemandDataToRemoteCollectors(question, 20, "T3_OD", "T3_RT", "T3_MT", String.valueOf(sensor))
						: DataTransferAPIs.sendOnDemandDataToRemoteCollectors(question, 20, "T3_OD", "T3_RT", "T3_MT", String.valueOf(sensor), timeout);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The collector reads the next batch queued for it. */
	static List<DataContainer> read(long sensor) throws Exception {
		RCSession session = RCSessionHandler.getInstance().getRCSession(String.valueOf(sensor));
		RCTestSupport.await(() -> session.getStoredData() != null);
		assertNotNull(session.getStoredData(), "nothing queued for " + sensor);
		return (List<DataContainer>) ((DataContainer) RCTestSupport.post("ReadData", sensor, null, null).object()).getObjectData();
	}

	/** The collector answers a request (module 6, on demand) carrying its requestID. */
	static void answer(long sensor, String requestID, Object answer) throws Exception {
		DataContainer dc = RCTestSupport.container(answer, 6, 0, sensor);
		dc.getUserProperties().setProperty("requestID", requestID);
		assertEquals(200, RCTestSupport.post("SendData", sensor, null, RCTestSupport.serialize(dc)).status);
	}

	@Test
	void onDemandRequestIsAnsweredByTheCollector() throws Exception {
		// 100 s is above the 90 s limit and is taken as 30 s, not refused.
		for (int timeout : new int[] { 0, 100 }) {
			CompletableFuture<Object> call = request("ping?" + timeout, 127, timeout);
			DataContainer req = read(127).get(0);
			assertEquals(20, req.getNotificationType());
			assertEquals(0, req.getDataPriority());
			assertEquals("ping?" + timeout, req.getObjectData());
			answer(127, req.getUserProperties().getProperty("requestID"), "pong" + timeout);
			assertEquals("pong" + timeout, call.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	void timedOutRequestsFreeTheirWorkerAndLateAnswersAreDropped() throws Exception {
		// So do requests that cannot be sent: an eleventh would find no worker otherwise.
		for (int i = 0; i <= 10; i++) {
			assertNull(DataTransferAPIs.sendOnDemandDataToRemoteCollectors(new Object(), 20, "T3_OD", "T3_RT", "T3_MT", "128"));
		}
		for (int i = 0; i < 10; i++) {
			assertNull(request("late" + i, 128, 1).get(10, TimeUnit.SECONDS));
		}
		String staleID = read(128).get(0).getUserProperties().getProperty("requestID");
		// All ten workers are free again; an answer to a timed-out request reaches no one.
		CompletableFuture<Object> call = request("fresh?", 127, 10);
		String freshID = read(127).get(0).getUserProperties().getProperty("requestID");
		answer(128, staleID, "stale");
		answer(127, freshID, "fresh");
		assertEquals("fresh", call.get(10, TimeUnit.SECONDS));
	}
}
