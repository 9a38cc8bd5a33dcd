/*
 * Tests the licensing library inside a temporary folder, checking locking, the day count and the
 * server call. Each test points user.dir at that folder, so the Scorpion instance writes its
 * info.dat and details.dat under evrovik/demo there. The @Before and @After methods set and
 * restore these system properties, so no proxy setting carries over into later tests.
 */
package com.evrovik.scorpion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class ScorpionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String userDir;
	private File info;
	private File details;

	@Before
	public void workInTemporaryFolder() {
		userDir = System.getProperty("user.dir");
		// This must happen before any Scorpion is built, because the tests expect its files under
		// this folder.
		System.setProperty("user.dir", folder.getRoot().getPath());
		info = new File(folder.getRoot(), "evrovik/demo/info.dat");
		details = new File(folder.getRoot(), "evrovik/demo/details.dat");
	}

	@After
	public void restoreSystemProperties() {
		System.setProperty("user.dir", userDir);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void firstUseRecordsInstallationDateOnce() throws IOException {
		Scorpion scorpion = new Scorpion("demo", "1.0");
		assertTrue(info.exists());
		assertTrue(scorpion.isLocked());
		assertEquals(0, scorpion.installationDays());

		// A second instance re-reads the stored date, so moving it back 3 days gives 3 there.
		scorpion.setInstallationDate(new DateTime().minusDays(3));
		assertEquals(3, new Scorpion("demo", "1.0").installationDays());
	}

	@Test
	public void removeLockEndsTheTrialCount() throws IOException {
		Scorpion scorpion = new Scorpion("demo", "1.0");
		scorpion.setInstallationDate(new DateTime().minusDays(10));
		assertEquals(10, scorpion.installationDays());

		FileHelper.write("key on file", details.getPath());
		scorpion.removeLock();
		assertTrue(scorpion.isLocked());
		assertFalse(info.exists());
		assertFalse(details.exists());
		// Once both files are deleted, installationDays reports -9999.
		assertEquals(-9999, scorpion.installationDays());
	}

	@Test
	public void refusedKeyLeavesItLocked() throws IOException {
		Scorpion scorpion = new Scorpion("demo", "1.0");
		scorpion.unlock("1AB2");
		assertTrue(scorpion.isLocked());
		assertFalse(details.exists());

		// Even when the refused key is written Base64-encoded into details.dat, a fresh instance
		// still reads as locked.
		FileHelper.write(Base64.getEncoder().encodeToString("1AB2".getBytes()), details.getPath());
		assertTrue(new Scorpion("demo", "1.0").isLocked());
	}

	@Test
	public void serverUpdateReturnsTheServersAnswerOrFailed() throws Exception {
		// the stand-in has no package, so that it runs as a single file
		HttpServer server = (HttpServer) Class.forName("LicenceServer").getMethod("start", int.class).invoke(null, 0);
		// Port 0 lets the system choose a free port. The proxy properties send the library's HTTP
		// request to that local server, which echoes the query back after "refused".
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Scorpion scorpion = new Scorpion("demo", "1.0");
		try {
			assertTrue(scorpion.serverUpdate().startsWith("refused action=update&product=demo&version=1.0&code=0&days=0&"));
		}
		finally {
			server.stop(0);
		}
		// With the server stopped, the request cannot complete and serverUpdate returns "Failed".
		assertEquals("Failed", scorpion.serverUpdate());
	}
}
