/*
 * Tests the agent library's ZipHandler: a round trip of a folder with its properties, and the
 * limits that zip and unzip enforce. Work folders sit in a temporary folder under
 * RCTestSupport.root, because zipFiles refuses sources outside the root. rawZip builds archives
 * directly, with names and sizes the handler would never produce itself, so that unzip's checks
 * can be reached. The size cap is lowered on the shared ZipHandler instance and restored in a
 * finally block.
 */
package com.me.itom.remotecollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.itomagent.common.util.ZipHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agent library's zip and unzip, confined to the root folder and bounded in size and count. */
class ZipHandlerTest {

	private static File base;

	@BeforeAll
	static void start() throws Exception {
		RCTestSupport.server();
		// Kept under the root, unlike outside below, which createTempDirectory puts in the system
		// temp folder.
		base = Files.createTempDirectory(RCTestSupport.root.toPath(), "ziptest").toFile();
	}

	private static File write(File dir, String name, byte[] content) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	private static File folder(String name) {
		File f = new File(base, name);
		f.mkdirs();
		return f;
	}

	private static List<String> entries(File zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	/** An archive written directly, with entry names and sizes of the caller's choosing. */
	private static File rawZip(String name, int count, String entryPrefix, int entrySize) throws IOException {
		File zip = new File(folder("raw"), name);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < count; i++) {
				z.putNextEntry(new ZipEntry(entryPrefix + i + ".txt"));
				// Entries are all zero bytes, so they compress far below entrySize; the size-cap
				// test relies on this.
				z.write(new byte[entrySize]);
				z.closeEntry();
			}
		}
		return zip;
	}

	@Test
	void zipAndUnzipRoundTrip() throws Exception {
		File src = folder("src");
		write(src, "a.txt", "alpha".getBytes());
		write(src, "sub/b.log", "beta".getBytes());
		write(src, "skip.bin", new byte[] { 1, 2 });
		Properties props = new Properties();
		props.setProperty("notificationType", "25001");
		File out = folder("out");
		// The archive goes in out, and props travel with it as the entry fileProps.properties at
		// the archive's top level.
		ZipHandler.getInstance().zipFiles(src, "round.zip", out, props, 0);
		File zip = new File(out, "round.zip");
		assertTrue(zip.isFile());

		File dest = new File(base, "unzipped");
		ZipHandler.getInstance().unZipFiles(zip, dest);
		// Extracted files sit under the source folder's name, src, not directly in dest.
		assertEquals("alpha", Files.readString(new File(dest, "src/a.txt").toPath()));
		assertEquals("beta", Files.readString(new File(dest, "src/sub/b.log").toPath()));
		// Only the .txt and .log files are expected back.
		assertFalse(new File(dest, "src/skip.bin").exists(), "a file of an unsupported format was zipped");
		Properties back = new Properties();
		try (FileInputStream in = new FileInputStream(new File(dest, "fileProps.properties"))) {
			back.load(in);
		}
		assertEquals("25001", back.getProperty("notificationType"));
	}

	@Test
	void zipAndUnzipKeepWithinTheirLimits() throws Exception {
		ZipHandler zh = ZipHandler.getInstance();
		File out = folder("limits");

		// zip: the source must lie under the root, the archive in its folder; files at most three
		// folders deep (a failed zip throws and leaves no archive); 50 files.
		File outside = Files.createTempDirectory("outside").toFile();
		write(outside, "x.txt", "x".getBytes());
		assertThrows(IOException.class, () -> zh.zipFiles(outside, "outside.zip", out, null, 0));
		assertFalse(new File(out, "outside.zip").exists(), "a source outside the root was zipped");
		File deep = folder("deep");
		write(deep, "a/b/c/d.txt", "d".getBytes());
		assertThrows(IOException.class, () -> zh.zipFiles(deep, "deep.zip", out, null, 0));
		assertFalse(new File(out, "deep.zip").exists(), "a partial archive was left");
		File many = folder("many");
		for (int i = 0; i < 51; i++) {
			write(many, "f" + i + ".txt", "m".getBytes());
		}
		Properties props = new Properties();
		props.setProperty("k", "v");
		zh.zipFiles(many, "many.zip", out, props, 0);
		// 51 files go in and exactly 50 entries come out: the excess is dropped without an
		// exception. Because props is set, the count of 50 covers every entry the archive holds.
		assertEquals(50, entries(new File(out, "many.zip")).size());
		// From base/limits, "../up.zip" would land at base/up.zip, which is the file checked next.
		assertThrows(IOException.class, () -> zh.zipFiles(many, "../up.zip", out, props, 0));
		assertFalse(new File(base, "up.zip").exists(), "an archive was written outside its folder");

		// unzip: entries stay inside the destination, which stays inside a whitelisted parent.
		File slip = rawZip("slip.zip", 1, "../slip", 1);
		File dest = new File(base, "dest");
		assertThrows(IOException.class, () -> zh.unZipFiles(slip, dest));
		assertFalse(new File(base, "slip0.txt").exists());
		File one = rawZip("one.zip", 1, "ok", 1);
		assertThrows(IOException.class, () -> zh.unZipFiles(one, new File(outside, "dest")));
		// The destination is refused even when the whitelisted parent passed is the destination
		// itself.
		assertThrows(IOException.class, () -> zh.unZipFiles(one, outside, outside.getAbsolutePath()));
		assertFalse(new File(outside, "ok0.txt").exists());

		// unzip: at most 50 entries.
		File tooMany = rawZip("toomany.zip", 60, "e", 1);
		IOException count = assertThrows(IOException.class, () -> zh.unZipFiles(tooMany, new File(base, "destMany")));
		assertEquals("TOO_MANY_FILES_TO_UNZIP", count.getMessage());
		// Entries run e0 to e59, so e51 would come after the 50 allowed.
		assertFalse(new File(base, "destMany/e51.txt").exists());

		// Size caps: an archive above the cap is deleted unread and refused; content that inflates
		// above it (a small archive of zeros) is refused; a zip source above it is not zipped.
		try {
			// 20000 bytes stands in for the cap during this block; the finally block restores
			// 1024*1024*150 = 157,286,400 so that other tests using the shared instance see the
			// large cap again.
			zh.setAllowedMaxBufferSize(20000);
			File bomb = rawZip("bomb.zip", 1, "zeros", 100000);
			assertTrue(bomb.length() < 20000);
			IOException big = assertThrows(IOException.class, () -> zh.unZipFiles(bomb, new File(base, "destBomb")));
			assertEquals("FILE_BEING_UNZIPED_IS_TOO_BIG", big.getMessage());
			// Extraction may have begun before the refusal, but no more than the cap of 20000
			// bytes may have been written.
			assertTrue(new File(base, "destBomb/zeros0.txt").length() <= 20000);

			File large = new File(folder("raw"), "large.zip");
			// 30000 zero bytes, not a valid archive at all; it is refused on size alone and
			// deleted, and its destination is never created.
			Files.write(large.toPath(), new byte[30000]);
			assertThrows(IOException.class, () -> zh.unZipFiles(large, new File(base, "destLarge")));
			assertFalse(large.exists(), "an archive above the cap was kept");
			assertFalse(new File(base, "destLarge").exists());

			File heavy = folder("heavy");
			// One 30000-byte file exceeds the 20000 cap, so zipping the folder must fail and leave
			// no archive.
			write(heavy, "h.txt", new byte[30000]);
			assertThrows(IOException.class, () -> zh.zipFiles(heavy, "heavy.zip", out, null, 0));
			assertFalse(new File(out, "heavy.zip").exists());
		} finally {
			zh.setAllowedMaxBufferSize(1024 * 1024 * 150);
		}
	}
}
