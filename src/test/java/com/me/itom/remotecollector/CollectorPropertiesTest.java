/*
 * Tests how per-collector additional properties and module properties are stored. It compares the
 * rows that HandshakeTest.rows reads straight from the database with what the handlers return.
 * Each test uses its own sensor ids, so both can share the server that RCTestSupport starts once.
 * The module test builds handlers through their private constructor to act out a start with the
 * defaults file and a start without it.
 */
package com.me.itom.remotecollector;

import static com.me.itom.remotecollector.HandshakeTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.FileConstants;
import com.me.itom.remotecollector.server.fw.RCModulePropHandler;
import com.me.itom.remotecollector.server.fw.RemoteCollectorAdditionalPropHandler;
import com.me.opmanager.server.statuspoll.PingPatternHandler;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Additional properties and module properties of collectors. Sensors 113-114. */
class CollectorPropertiesTest {

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
	}

	@Test
	void additionalPropertiesAreStoredAndSplitIntoWrapperAndInstallationProps() throws Exception {
		long id = 113;
		RemoteCollectorAdditionalPropHandler.updateProperty(id, "site", "lab");
		RemoteCollectorAdditionalPropHandler.updateProperty(id, "Wrapper_heap", "512");
		RemoteCollectorAdditionalPropHandler.updateProperty(id, "BUILD_NO", "3100");
		// This second update replaces the earlier "lab" value rather than adding a row.
		RemoteCollectorAdditionalPropHandler.updateProperty(id, "site", "lab2");
		// A null value stores no row, as the row check below shows.
		RemoteCollectorAdditionalPropHandler.updateProperty(id, "skipped", null);

		assertEquals(List.of(List.of("BUILD_NO", "3100"), List.of("Wrapper_heap", "512"), List.of("site", "lab2")),
				rows("select PROPNAME, PROPVAL from RemoteCollectorAdditionalProps where REMOTECOLLECTORID = ? order by PROPNAME", id));
		assertEquals("lab2", RemoteCollectorAdditionalPropHandler.getProperty(id, "site"));
		// A property with no row reads as an empty string, not null.
		assertEquals("", RemoteCollectorAdditionalPropHandler.getProperty(id, "skipped"));
		// Wrapper_heap appears only in the wrapper props and site only in the installation props;
		// BUILD_NO is in neither.
		assertEquals(Map.of("Wrapper_heap", "512"), RemoteCollectorAdditionalPropHandler.getWrapperProps(id));
		assertEquals(Map.of("site", "lab2"), RemoteCollectorAdditionalPropHandler.getSilentInstallationConfProps(id));

		RemoteCollectorAdditionalPropHandler.deleteProperty(id, "site");
		assertEquals(List.of(), rows("select PROPVAL from RemoteCollectorAdditionalProps where REMOTECOLLECTORID = ? and PROPNAME = 'site'", id));
		assertEquals("", RemoteCollectorAdditionalPropHandler.getProperty(id, "site"));

		// The one-argument delete removes all of the collector's rows at once.
		RemoteCollectorAdditionalPropHandler.deleteProperty(id);
		assertEquals(List.of(), rows("select PROPVAL from RemoteCollectorAdditionalProps where REMOTECOLLECTORID = ?", id));
		assertEquals("", RemoteCollectorAdditionalPropHandler.getProperty(id, "BUILD_NO"));
	}

	@Test
	void modulePropertiesTakeDefaultsFromTheDefaultsFile() throws Exception {
		long id = 114;
		String props = "select PROPNAME, PROPVALUE from RCModuleProps where REMOTECOLLECTORID = ? order by PROPNAME";
		File defaults = new File(FileConstants.RC_DEFAULT_PROPS);
		// mkdirs lets the write succeed when the folder does not exist yet.
		defaults.getParentFile().mkdirs();
		Files.writeString(defaults.toPath(), "POLL_THREADS=4\nDATA_BATCH=50\n");
		RCModulePropHandler withFile;
		// The handler reads the file when it is constructed, so the file can be deleted in finally
		// right after. Handlers made later then start without a file.
		try {
			withFile = startHandler();
		} finally {
			defaults.delete();
		}

		withFile.addDefaultPropsToCollector(id);
		assertEquals(List.of(List.of("DATA_BATCH", "50"), List.of("POLL_THREADS", "4")), rows(props, id));
		assertEquals(Map.of("DATA_BATCH", "50", "POLL_THREADS", "4"), withFile.getLiteProbeADDprops(id));
		// Applying the defaults also registers the collector in PingPatternHandler.collectors.
		assertTrue(PingPatternHandler.collectors.contains(id));

		withFile.updateProperty(id, "POLL_THREADS", "8");
		// a later start without the file: stored values are loaded, and there are no defaults to apply
		RCModulePropHandler withoutFile = startHandler();
		// The stored 8 is read from the table when this handler is constructed.
		assertEquals("8", withoutFile.getProperty(id, "POLL_THREADS"));
		withoutFile.addDefaultPropsToCollector(id);
		// With no defaults loaded, addDefaultPropsToCollector leaves the stored 8 as it is.
		assertEquals(List.of(List.of("DATA_BATCH", "50"), List.of("POLL_THREADS", "8")), rows(props, id));
		// the defaults overwrite what is stored
		withFile.addDefaultPropsToCollector(id);
		// Row 1 is POLL_THREADS in name order, and its value is back to the default 4.
		assertEquals("4", rows(props, id).get(1).get(1));

		withFile.deleteProperty(id, "DATA_BATCH");
		assertEquals(List.of(List.of("POLL_THREADS", "4")), rows(props, id));
		assertEquals("", withFile.getProperty(id, "DATA_BATCH"));

		withFile.deleteProperty(id);
		assertEquals(List.of(), rows(props, id));
		assertEquals("", withFile.getProperty(id, "POLL_THREADS"));
	}

	/** The handler as a start creates it (it reads the defaults file and the table when created). */
	private static RCModulePropHandler startHandler() throws Exception {
		Constructor<RCModulePropHandler> c = RCModulePropHandler.class.getDeclaredConstructor();
		// Needed because the constructor is not public.
		c.setAccessible(true);
		return c.newInstance();
	}
}
