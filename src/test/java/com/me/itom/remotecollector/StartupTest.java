/*
 * Tests what the remote collector server's start leaves in place. It checks the module processors
 * it registers, that a second initialize changes nothing, that each group of sensors sharing a
 * pool key gets one scheduled pool, and that an archive left in the incoming folder is processed
 * when the file handler starts again. All three tests run against the one server that
 * RCTestSupport.server() sets up before any of them.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itom.remotecollector.server.communication.FileProcessingHandler;
import com.me.itom.remotecollector.server.communication.RCDataHandlerImpl;
import com.me.itom.remotecollector.server.communication.RCDataPoolHandler;
import com.me.itom.remotecollector.server.dataprocessors.RCLogsFileProcessor;
import com.me.itom.remotecollector.server.startup.RemoteCollectorInitializer;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the start sets up: the module processors, and the archives left from a previous run. */
class StartupTest {

	@BeforeAll
	static void start() throws Exception {
		// Runs once before any test in the class; every test below reads registries and folders in
		// the state this call leaves.
		RCTestSupport.server();
	}

	/** Registering it under a taken id must be refused; under a free id it would stay there. */
	private static final ModuleDataProcessorIfc PROBE = new ModuleDataProcessorIfc() {
		public Properties processData(DataContainer object) {
			return null;
		}

		public DataContainer processOnDemandData(DataContainer object) {
			return null;
		}

		public int getModuleID() {
			// The id is never looked up: the probe is only passed to registerForProcessing with
			// explicit ids, so what it reports about itself does not matter.
			return -1;
		}

		public void shutDown() {
		}
	};

	@Test
	void startRegistersModuleProcessorsAndSurvivesSecondInitialize() throws Exception {
		for (int id : new int[] { 1, 3, 4, 5, 10 }) {
			// A throw for each of ids 1, 3, 4, 5 and 10 is what shows that a processor already
			// holds that id.
			assertThrows(Exception.class, () -> ModuleRegistryHandler.registerForProcessing(id, PROBE), "no processor for " + id);
		}
		// 25001 is the file listener key of the logs processor; the zip test uses the same value
		// as its notificationType.
		ModuleFileProcessorIfc logs = ModuleRegistryHandler.getFileListener().get(25001);
		assertTrue(logs instanceof RCLogsFileProcessor);

		assertTrue(new RemoteCollectorInitializer().initialize());
		// assertSame checks identity, so the second initialize must keep the registered processor
		// rather than put in an equal new one.
		assertSame(logs, ModuleRegistryHandler.getFileListener().get(25001));
		// The handshake after the second initialize must still return a SERVER_ENCRYPTION_KEY.
		Properties answer = RCTestSupport.handshake(101);
		assertNotNull(answer.getProperty("SERVER_ENCRYPTION_KEY"));
	}

	@Test
	void sensorsSharingAPoolKeyShareItsOneScheduledPool() throws Exception {
		// Calling getInstance first makes sure RCDataHandlerImpl is initialized before the pool
		// handler's scheduler is read.
		RCDataHandlerImpl.getInstance();
		// listenerScheduler is read with get(null), so it is static; its value is a
		// ScheduleManager whose executor is then read. setAccessible lets reflection read both
		// fields whatever their access.
		Field scheduler = RCDataPoolHandler.class.getDeclaredField("listenerScheduler");
		Field executor = ScheduleManager.class.getDeclaredField("executor");
		scheduler.setAccessible(true);
		executor.setAccessible(true);
		// 60 sensors on 10 keys: ten pools run, not one per sensor.
		ScheduledThreadPoolExecutor pools = (ScheduledThreadPoolExecutor) executor.get(scheduler.get(null));
		// The queue holds the tasks waiting on the executor, one per pool, so with 10 keys at most
		// 10 may be queued.
		assertTrue(pools.getQueue().size() <= 10, pools.getQueue().size() + " pools scheduled");
	}

	@Test
	void archivesLeftFromPreviousRunAreProcessedAtStart() throws Exception {
		// Collector id 102 also names the archive's folder and the rc102 log folder, so all three
		// must match.
		RCTestSupport.handshake(102);
		File left = new File(RCTestSupport.root, "state/rc_incoming_files/zip/102/left102.zip");
		left.getParentFile().mkdirs();
		// The archive holds one entry, left.log, with the text "left-102"; it is compared with the
		// extracted file below.
		Files.write(left.toPath(), PollerDataCollectorTest.logsZip(102, "left.log", "left-102"));

		// The shutdown the start installs, then the next start's handler (its startup scan).
		FileProcessingHandler.getInstance().shutDown();
		FileProcessingHandler.getInstance();

		File log = new File(RCTestSupport.root, "logs/RemoteCollector/rc102/left.log");
		// Processing runs in the background, so the test polls; the assert after each await gives
		// a readable failure.
		RCTestSupport.await(log::isFile);
		assertTrue(log.isFile(), "archive left from the previous run not processed");
		assertEquals("left-102", Files.readString(log.toPath()));
		// Deleting the archive is checked separately, since the log can appear before the archive
		// is removed.
		RCTestSupport.await(() -> !left.exists());
		assertFalse(left.exists());
	}
}
