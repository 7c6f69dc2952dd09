/*
 * Drives the upgrade-pack flow of RCDeploymentManager, RCDeployerDBUtil and RCDeployerUtil against
 * the test server. A signing certificate is imported, then packs are built and signed with the
 * JDK's keytool and jarsigner, placed where an upload or a region transfer leaves them, validated,
 * and queued to collectors that read them through ReadFile. Collector state is kept in the
 * deployment rows that getUpgradePollerDetails returns, and most tests assert their STATUS codes.
 * A collector must be joined before it can be targeted, and sendCertToRC must have produced
 * cert.zip before a pack can go out. Central-server runs set NmsUtil.isCentral and inspect what
 * ITOMEEDataTransfer recorded for each region.
 */
package com.me.itom.remotecollector;

import static com.me.itom.remotecollector.RCTestSupport.post;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.me.opmanager.server.whitelist.dao.WhitelistDao;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.itom.remotecollector.server.deploy.RCDeployerConstants;
import com.me.itom.remotecollector.server.deploy.RCDeployerDBUtil;
import com.me.itom.remotecollector.server.deploy.RCDeployerUtil;
import com.me.itom.remotecollector.server.deploy.RCDeploymentManager;
import com.me.itom.remotecollector.server.fw.RCDBUtil;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.*;
import java.util.jar.*;
import java.util.stream.Collectors;
import java.util.zip.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Upgrade packs (jobs 22 and 23). Sensors 129-135. */
class DeploymentTest {
	/**
	 * Temp folder holding the signer keystore and every generated pack.
	 */
	static Path keys;
	/**
	 * The pack signed with the imported certificate's key, build 3200, reused by every test that
	 * needs a valid pack.
	 */
	static Path signed;
	static RCDeploymentManager mgr;
	static RCDeployerDBUtil db;

	@BeforeAll
	static void setUp() throws Exception {
		RCTestSupport.server();
		mgr = RCDeploymentManager.getInstance();
		db = RCDeployerDBUtil.getInstance();
		keys = Files.createTempDirectory("t4keys");
		// Two RSA key pairs go into one PKCS12 store; only "ppm" is exported as the trusted
		// certificate, so "other" can sign packs that must be rejected.
		for (String alias : new String[] { "ppm", "other" }) {
			tool("keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-validity", "3",
					"-storetype", "PKCS12", "-keystore", keys.resolve("signers.p12").toString(), "-storepass", "changeit");
		}
		// The export target's folder is created first so keytool can write the certificate file
		// there.
		new File(FileConstants.NFA_NPS_SMART_PPM_CERTIFICATE).getParentFile().mkdirs();
		tool("keytool", "-exportcert", "-rfc", "-alias", "ppm", "-keystore", keys.resolve("signers.p12").toString(),
				"-storepass", "changeit", "-file", FileConstants.NFA_NPS_SMART_PPM_CERTIFICATE);
		// This content is later expected byte for byte inside cert.zip.
		Files.writeString(Path.of(FileConstants.UM_INSTANCE_CONFIG), "instance=t4\n");
		// importCert must succeed here, or later signature checks would have no certificate to
		// verify against.
		assertTrue(db.importCert());
		signed = pack("ppm", "3200");
	}

	static void tool(String name, String... args) throws Exception {
		// Runs the tool from the running JDK's java.home, so the PATH does not matter.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/" + name));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read fully before waitFor, so the process cannot stall on a full pipe, and it
		// is shown as the message if the exit code is not 0.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	/** A pack: the two installers and Conf.properties in a jar, signed by alias (null: unsigned). */
	static Path pack(String alias, String build) throws Exception {
		// The name joins alias and build, e.g. "ppm3200.ppm"; a null alias gives "null3200.ppm",
		// so an unsigned pack does not overwrite the signed one.
		Path jar = keys.resolve(alias + build + ".ppm");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
			entry(out, "windows.ppm", "windows " + build);
			entry(out, "linux.ppm", "linux " + build);
			// BUILD_NO is what the compatibility test expects to be compared with each collector's
			// reported build.
			entry(out, "Conf.properties", "BUILD_NO=" + build + "\nDEPLOYER_TYPE=RemoteCollector\n");
		}
		if (alias != null) {
			tool("jarsigner", "-keystore", keys.resolve("signers.p12").toString(), "-storetype", "PKCS12", "-storepass",
					"changeit", jar.toString(), alias);
		}
		return jar;
	}

	static void entry(ZipOutputStream out, String name, Object data) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		// Byte arrays are written raw; anything else goes through toString and the platform
		// charset.
		out.write(data instanceof byte[] ? (byte[]) data : data.toString().getBytes());
		out.closeEntry();
	}

	/** Puts the pack where an upload leaves it, or (rcIDs set) as a region receives it with its File.properties. */
	static void place(Path pack, String rcIDs) throws Exception {
		// DEPLOYER_BINARY_UNZIP_FOLDER is cleared first so each placement starts without files
		// from an earlier one.
		RCDeployerUtil.getInstance().deleteFiles(RCDeployerConstants.DEPLOYER_BINARY_UNZIP_FOLDER);
		Path target = Path.of(RCDeployerConstants.DEPLOYER_BINARY_FILE);
		if (rcIDs == null) {
			Files.copy(pack, target, StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		// For a region the pack is nested as remote_collector_deployer.ppm next to File.properties
		// naming the targets, e.g. "rcIDs=129,130".
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
			entry(out, "remote_collector_deployer.ppm", Files.readAllBytes(pack));
			entry(out, "File.properties", "rcIDs=" + rcIDs + "\n");
		}
	}

	/** Two handshakes: the first makes the collector, the second gives it the reported details. */
	static void join(long id, String os, String build, String nicKey, String nic) throws Exception {
		for (int i = 0; i < 2; i++) {
			Properties mo = new Properties();
			mo.setProperty("name", "rc" + id);
			mo.setProperty("buildNumber", build);
			mo.setProperty("osName", os);
			mo.setProperty("rcTime", String.valueOf(System.currentTimeMillis()));
			Properties add = new Properties();
			add.setProperty("installationLocation", "/opt/rc" + id);
			add.setProperty("opmServerPort", "8060");
			add.setProperty("opmServerName", "noc");
			// nicKey lets Linux collectors report SENSOR_NIC and Windows ones ETHERNET_FULL;
			// readCertAndPack's callers check the adapter taken from it.
			add.setProperty(nicKey, nic);
			Properties p = new Properties();
			p.put("MOProps", mo);
			p.put("AdditionalProps", add);
			p.put("wrapperProps", new Properties());
			// A notification type 1 container at priority 0.
			post("SendData", id, null, RCTestSupport.serialize(RCTestSupport.container(p, 1, 0, id)));
		}
	}

	static Properties row(long id) throws Exception {
		// Null when the collector has no deployment row, in which case status fails with
		// NullPointerException.
		return db.getUpgradePollerDetails().get(id);
	}

	static int status(long id) throws Exception {
		return Integer.parseInt(row(id).getProperty("STATUS"));
	}

	/** The next file queued for the collector as name -> bytes, or null for "No files found.". */
	static Map<String, byte[]> readFile(long id) throws Exception {
		RCTestSupport.Response r = post("ReadFile", id, null, null);
		assertEquals(200, r.status);
		// With nothing queued the answer is still 200 but has no Checksum header, which is how "No
		// files found." is told apart.
		if (r.header("Checksum") == null) {
			return null;
		}
		Map<String, byte[]> files = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(r.body))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				files.put(e.getName(), in.readAllBytes());
			}
		}
		return files;
	}

	static Properties props(byte[] b) throws IOException {
		Properties p = new Properties();
		p.load(new ByteArrayInputStream(b));
		return p;
	}

	/** Reads the collector's certificate file and then its pack; returns the pack's file properties. */
	static Properties readCertAndPack(long id, String expectedPack) throws Exception {
		Map<String, byte[]> cert = readFile(id);
		// The certificate file must come first and match cert.zip in the certificate folder byte
		// for byte, so sendCertToRC must have run.
		assertArrayEquals(Files.readAllBytes(Path.of(RCDeployerConstants.RC_CERT_FOLDER, "cert.zip")), cert.get("cert.zip"));
		assertEquals("Certificate", props(cert.get("fileProps.properties")).getProperty("fileType"));
		Map<String, byte[]> setup = readFile(id);
		assertEquals(expectedPack, new String(setup.get("setup.ppm")));
		Properties install = props(setup.get("fileProps.properties"));
		// The pack is expected as setup.ppm with notification type 25002, plus the collector's
		// name and install folder from its join.
		assertEquals("25002", install.getProperty("notificationType"));
		assertEquals("rc" + id, install.getProperty("liteProbeName"));
		assertEquals("/opt/rc" + id, install.getProperty("installationLocation"));
		return install;
	}

	@Test
	void receivedPackIsUnpackedAndSentToItsCollectors() throws Exception {
		join(129, "Linux", "3100", "SENSOR_NIC", "eth1");
		// ETHERNET_FULL reports "name , mac"; only the name, "Intel NIC", is expected as
		// NetworkAdapter.
		join(130, "Windows 10", "3100", "ETHERNET_FULL", "Intel NIC , 00:11:22");
		mgr.sendCertToRC();
		place(signed, "129,130");
		// With ids given this follows the region path; both listed collectors should reach 201 and
		// each should get the installer for its own OS from the same pack.
		mgr.checkAndSendDeployerPackToRemoteCollectors();
		assertEquals(201, status(129));
		assertEquals(201, status(130));
		Properties linux = readCertAndPack(129, "linux 3200");
		assertEquals("3200", linux.getProperty("DEPLOYER_BUILD_NO"));
		assertEquals("eth1", linux.getProperty("NetworkAdapter"));
		// An unset proxy host is expected as the literal "' '".
		assertEquals("' '", linux.getProperty("proxyHost"));
		assertEquals("Intel NIC", readCertAndPack(130, "windows 3200").getProperty("NetworkAdapter"));
		// Each collector gets exactly two files, certificate then pack.
		assertNull(readFile(129));
		assertNull(readFile(130));
	}

	@Test
	void uploadedPackGoesToSelectedCollectorsButNotToBusyOnes() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		join(132, "Linux", "3100", "SENSOR_NIC", "eth0");
		mgr.sendCertToRC();
		place(signed, null);
		// 131 is set to 0 and 132 to 301, so only 131 is expected to move to 201.
		db.updateDeployerStatus(0, 131L);
		db.updateDeployerStatus(301, 132L);
		assertTrue(db.performPPMValidation("setup.ppm", "131,132").isEmpty());
		assertEquals("131,132", db.performPPMCompatibilityCheck("131,132").get("compatibleRCIDs"));
		mgr.sendDeployerToRC("131,132");
		assertEquals(201, status(131));
		assertEquals(301, status(132));
		readCertAndPack(131, "linux 3200");
		mgr.sendDeployerToRC("131,132");
		// On the second send 131 is at 201 and 132 at 301, and neither is expected to be eligible.
		assertEquals(201, status(131), "every collector busy: nothing is sent");
		assertNull(readFile(131));
		assertNull(readFile(132));
	}

	@Test
	void startTellsTheCollectorToInstall() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		mgr.startDeploymentToRemoteCollectors("131");
		// Start is a data message, not a file: up to ten batches are read looking for type 10 with
		// request type DEPLOY.
		for (int i = 0; i < 10; i++) {
			DataContainer merged = (DataContainer) post("ReadData", 131, null, null).object();
			for (Object o : (List<?>) merged.getObjectData()) {
				DataContainer dc = (DataContainer) o;
				if (dc.getNotificationType() == 10 && "DEPLOY".equals(dc.getRequestType())) {
					Properties p = (Properties) dc.getObjectData();
					assertEquals("START", p.getProperty("DEPLOY"));
					// The payload lists allowed file names per OS, which must include each OS's
					// installer.
					assertTrue(((List<?>) p.get("LINUX_ALLOWED_FILES")).contains("installer.sh"));
					assertTrue(((List<?>) p.get("WINDOWS_ALLOWED_FILES")).contains("installer.bat"));
					return;
				}
			}
		}
		fail("no start command queued");
	}

	@Test
	void packWithoutCertificateMarksListedCollectorsFailed() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		// Without cert.zip the listed collector is expected at status 11 with nothing queued, and
		// sending the certificate alone throws IOException.
		Files.deleteIfExists(Path.of(RCDeployerConstants.RC_CERT_FOLDER, "cert.zip"));
		place(signed, "131");
		mgr.checkAndSendDeployerPackToRemoteCollectors();
		assertEquals(11, status(131));
		assertNull(readFile(131));
		assertThrows(IOException.class, () -> mgr.sendCertToRC("131"));
	}

	@Test
	void certificateIsImportedZippedWhitelistedAndSentToRegions() throws Exception {
		String good = FileConstants.NFA_NPS_SMART_PPM_CERTIFICATE;
		Path bad = keys.resolve("bad.cer");
		Files.writeString(bad, "not a certificate");
		// The certificate path is a static field, so it points at an invalid file only for this
		// import and is put back in finally.
		FileConstants.NFA_NPS_SMART_PPM_CERTIFICATE = bad.toString();
		try {
			assertFalse(db.importCert());
		} finally {
			FileConstants.NFA_NPS_SMART_PPM_CERTIFICATE = good;
		}
		// Rebuilds cert.zip, which should hold the instance config and a PKCS12 keystore, opened
		// with the same store password, containing the imported certificate.
		mgr.sendCertToRC();
		Path zip = Path.of(RCDeployerConstants.RC_CERT_FOLDER, "cert.zip");
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		assertEquals("instance=t4\n", new String(entries.get("cert/um_instance.config")));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(entries.get("cert/manageengine.keystore")), "changeit".toCharArray());
		try (var in = Files.newInputStream(Path.of(good))) {
			assertNotNull(ks.getCertificateAlias(CertificateFactory.getInstance("X.509").generateCertificate(in)));
		}
		// The newest whitelist entry must name cert.zip with the SHA-256 hex of its current bytes.
		var listed = WhitelistDao.added.get(WhitelistDao.added.size() - 1).files().getJSONObject(0);
		assertEquals("cert.zip", listed.getString("fileName"));
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(zip))),
				listed.getString("currentChecksum"));

		// Starting from the current size of the shared sent list limits the search to this call's
		// transfers.
		int from = ITOMEEDataTransfer.sent.size();
		NmsUtil.isCentral = true;
		try {
			mgr.sendCertToRC();
		} finally {
			NmsUtil.isCentral = false;
		}
		ITOMEEDataTransfer.Sent s = ITOMEEDataTransfer.sent.subList(from, ITOMEEDataTransfer.sent.size()).stream()
				.filter(x -> x.args().contains("RCCertificate")).findFirst().orElseThrow();
		// On a central server the certificate goes out as the two source files rather than the
		// zip, tagged with filetype certificate.
		assertEquals(List.of(RCDeployerConstants.RC_CERT_FOLDER + File.separator + "manageengine.keystore",
				RCDeployerConstants.RC_CERT_FOLDER + File.separator + "um_instance.config"), s.args().get(0));
		assertEquals("certificate", ((Properties) s.args().get(1)).getProperty("filetype"));
	}

	@Test
	void centralServerSendsPackStartAndCancelToEachRegion() throws Exception {
		join(133, "Linux", "3100", "SENSOR_NIC", "eth0");
		join(134, "Linux", "3100", "SENSOR_NIC", "eth0");
		mgr.sendCertToRC();
		place(signed, null);
		// Probe ids map to region names; each collector is moved to a probe and the poller cache
		// refreshed so the manager sees the new mapping.
		OpmeeHandler.probeNames.put("1290", "t4-east");
		OpmeeHandler.probeNames.put("1300", "t4-west");
		for (long id : new long[] { 133, 134 }) {
			ManagedObject mo = TopoAPI.getInstance().getByName("rc" + id);
			mo.setProbeID(id == 133 ? 1290 : 1300);
			TopoAPI.getInstance().updateObject(mo);
		}
		RCDBUtil.getInstance().refreshPollerCache();
		int from = ITOMEEDataTransfer.sent.size();
		NmsUtil.isCentral = true;
		try {
			mgr.sendDeployerToRC("133,134");
			// On central both collectors are expected at 100 after the pack goes to their regions.
			assertEquals(100, status(133));
			assertEquals(100, status(134));
			// "ALL" starts every collector; cancel then targets only 133, which returns to 0 while
			// 134 stays at 100.
			mgr.startDeploymentToRemoteCollectors("ALL");
			mgr.cancelDeploymentToRemoteCollectors("133");
		} finally {
			NmsUtil.isCentral = false;
		}
		assertEquals(0, status(133));
		assertEquals(100, status(134));
		// Only transfers to regions starting with "t4-" are grouped, so records from other tests
		// do not mix in.
		Map<String, List<ITOMEEDataTransfer.Sent>> byRegion = ITOMEEDataTransfer.sent.subList(from, ITOMEEDataTransfer.sent.size())
				.stream().filter(s -> s.regionID() != null && s.regionID().startsWith("t4-"))
				.collect(Collectors.groupingBy(ITOMEEDataTransfer.Sent::regionID));
		for (String region : new String[] { "t4-east", "t4-west" }) {
			String id = region.equals("t4-east") ? "133" : "134";
			List<ITOMEEDataTransfer.Sent> sent = byRegion.get(region);
			// In each region the first transfer must be the pack with that region's collector in
			// rcIDs, and the second the start as module 416 carrying the id with configType
			// Deployment; east has a third, module 395.
			assertEquals(List.of(RCDeployerConstants.DEPLOYER_BINARY_FILE), sent.get(0).args().get(0));
			assertEquals(id, ((Properties) sent.get(0).args().get(1)).getProperty("rcIDs"));
			DataObject start = (DataObject) sent.get(1).args().get(1);
			assertEquals(416, sent.get(1).moduleID());
			assertEquals(id, start.getData());
			assertEquals("Deployment", start.getUserProperties().getProperty("configType"));
			assertEquals(region.equals("t4-east") ? 3 : 2, sent.size());
		}
		assertEquals(395, byRegion.get("t4-east").get(2).moduleID());
	}

	@Test
	void statusDescriptions() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		// Each status maps to a key under webclient.remotecollector.upgradepack, e.g. 14 gives
		// "rc.uf.nospace"; an unknown status such as 999 gives an empty description.
		Map<Integer, String> descs = Map.of(0, "rc.latest", 14, "rc.uf.nospace", 102, "download.success", 201,
				"rc.download.request", 999, "");
		for (Map.Entry<Integer, String> e : descs.entrySet()) {
			db.updateDeployerStatus(e.getKey(), 131L);
			String expected = e.getValue().isEmpty() ? "" : "webclient.remotecollector.upgradepack." + e.getValue();
			assertEquals(expected, row(131).getProperty("DESCRIPTION"), "status " + e.getKey());
		}
		Properties p = new Properties();
		p.setProperty("REMOTECOLLECTORID", "131");
		p.setProperty("STATUS", "4");
		p.setProperty("DESCRIPTION", "disk full on /opt");
		p.setProperty("SCHEDULEDTIME", "2030-01-01 10:30:00");
		// A free-text description is stored as given, and a SCHEDULEDTIME makes ISSCHEDULED read
		// true.
		db.updatePollerDeploymentEntry(p);
		assertEquals("disk full on /opt", row(131).getProperty("DESCRIPTION"));
		assertEquals("true", row(131).getProperty("ISSCHEDULED"));
		try (var st = com.adventnet.nms.store.relational.RelationalAPI.getConnection().createStatement()) {
			// With the column cleared and status 13, the description read back is that status's
			// key, so a null column is filled from the status.
			st.executeUpdate("update RCDeploymentDetails set DESCRIPTION = NULL, STATUS = 13 where REMOTECOLLECTORID = 131");
		}
		assertEquals("webclient.remotecollector.upgradepack.rc.download.success", row(131).getProperty("DESCRIPTION"));
	}

	@Test
	void firstStartFlagsIdleCollectorsBehindTheMandatoryPack() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		join(132, "Linux", "3100", "SENSOR_NIC", "eth0");
		// Both rows report build 2900: 131 at 0 should become 1 with the next-pack message, while
		// 132 at 15 stays as it is.
		deployRow(131, 0, 2900);
		deployRow(132, 15, 2900);
		db.checkAndUpdateDeployerStatus();
		assertEquals(1, status(131));
		assertEquals("webclient.remotecollector.upgradepack.next.ppm.available", row(131).getProperty("DESCRIPTION"));
		assertEquals(15, status(132));
		// Once 131 reports the last mandatory build, the same check puts it back to 0.
		deployRow(131, 0, RCDeployerConstants.MANDATE_PPMS[RCDeployerConstants.MANDATE_PPMS.length - 1]);
		db.checkAndUpdateDeployerStatus();
		assertEquals(0, status(131));
	}

	static void deployRow(long id, int status, long build) throws Exception {
		Properties p = new Properties();
		p.setProperty("REMOTECOLLECTORID", String.valueOf(id));
		p.setProperty("STATUS", String.valueOf(status));
		p.setProperty("BUILD_NUMBER", String.valueOf(build));
		db.updatePollerDeploymentEntry(p);
	}

	@Test
	void packMustBeSignedByTheImportedCertificate() throws Exception {
		place(signed, null);
		assertTrue(db.performPPMValidation("setup.ppm", "131").isEmpty());
		// An unsigned pack and one signed by the key that was not imported must both fail with the
		// signature error key.
		for (Path bad : new Path[] { pack(null, "3200"), pack("other", "3200") }) {
			place(bad, null);
			assertEquals("webclient.api.rc.upgrade.deployer.error.signature",
					db.performPPMValidation("setup.ppm", "131").getProperty("errMsg"), bad.toString());
		}
	}

	@Test
	void packIsCompatibleOnlyWithCollectorsOnAnOlderBuild() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		// 135 reports 3300, newer than the pack's 3200, so only 131 on 3100 should count as
		// compatible.
		join(135, "Linux", "3300", "SENSOR_NIC", "eth0");
		place(signed, null);
		Map<?, ?> result = db.performPPMCompatibilityCheck("131,135");
		assertEquals("131", result.get("compatibleRCIDs"));
		assertEquals(List.of("135"), result.get("notCompatibleRCs"));
	}

	@Test
	void uploadAndUpgradeAreAllowedOnlyFromIdleOrReadyStates() throws Exception {
		join(131, "Linux", "3100", "SENSOR_NIC", "eth0");
		join(132, "Linux", "3100", "SENSOR_NIC", "eth0");
		db.updateDeployerStatus(15, 131L);
		db.updateDeployerStatus(201, 132L);
		// Upload is expected for 132 at 201 but not for 131 at 15; the unknown id 9999 is dropped,
		// and an empty list gives an empty result.
		assertEquals(List.of("132"), db.allowUploadPPMForRC("131,132,9999"));
		assertEquals(List.of(), db.allowUploadPPMForRC(""));
		db.updateDeployerStatus(12, 132L);
		// With 132 now at 12 and 131 still at 15, upgrade is expected for 131 only.
		assertEquals(List.of("131"), db.allowUpgradeForRC("131,132,9999"));
	}

	@Test
	void upgradeNeedsThreeHundredMegabytesInTheCollectorFolder() {
		RCDeployerUtil util = RCDeployerUtil.getInstance();
		long usable = new File(RCDeployerConstants.RC_FOLDER).getUsableSpace();
		// Runs only with more than 1 GiB free, well above the three hundred megabytes in the test
		// name, so the positive check holds.
		org.junit.jupiter.api.Assumptions.assumeTrue(usable > 1L << 30);
		assertTrue(util.checkAvailDiskSpaceForRCUpgrade());
		// Asking for a terabyte more than is usable must fail, as must a missing folder or a path
		// that is a file, even when zero bytes are requested.
		assertFalse(util.checkDiskSpace(RCDeployerConstants.RC_FOLDER, usable + (1L << 40)));
		assertFalse(util.checkDiskSpace(RCDeployerConstants.RC_FOLDER + File.separator + "missing", 0));
		assertFalse(util.checkDiskSpace(FileConstants.UM_INSTANCE_CONFIG, 0));
	}
}
