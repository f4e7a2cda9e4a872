/*
 * Checks the action that sends the generated tests to a QM server in three cases: a successful
 * upload, a failed suite update, and an attempt without a connection. Each test opens a new
 * fixture and first adds a query through the GUI action, so there are test cases to upload.
 * Servers are stopped in finally blocks. Outcomes are read from the messages the fixture records
 * as it closes dialogs, and the last message is the result.
 */
package app.simulator;

import static app.simulator.YggdrasilFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.lyo.oslc4j.core.model.QueryCapability;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.talvitec.qmserver.QmServer;

/** Upload of the generated test suite to the stand-in QM server. */
public class OslcUploadActionTest {
	private YggdrasilFixture f;

	@Before
	public void open() throws Exception {
		f = new YggdrasilFixture(YggdrasilFixture.DECLARATIONS);
		onEdt(() -> f.yggdrasil.addQueryAction.actionPerformed(null));
	}

	@After
	public void close() throws Exception {
		if (f != null) {
			f.close();
		}
	}

	private static String get(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadsSuiteCasesScriptsAndFiles() throws Exception {
		// Port 0 lets the system pick a free port; getBase gives the real address to connect to
		// and to check against.
		final QmServer qm = QmServer.start(0);
		try {
			f.inspector.oslcBacked.connect(qm.getBase() + "/catalog");
			onEdt(() -> f.yggdrasil.outputOslcAction.actionPerformed(null));
			assertEquals("Test suite successfully uploaded.", f.messages.get(f.messages.size() - 1));
			final String listing = get(qm.getBase() + "/");
			final String b = qm.getBase();
			// The resource numbers fix the creation order: the suite first, then the script, then
			// the case, and the suite's usesTestCase link points at that case.
			assertTrue(listing, listing.contains(b + "/testSuites/1 TestSuite \"Test Suite\"\n  usesTestCase -> " + b + "/testCases/3\n"));
			assertTrue(listing, listing.contains(b + "/testScripts/2 TestScript \"testcase0\"\n  source -> " + b + "/files/testcase0\n"));
			assertTrue(listing, listing.contains("  usesTestScript -> " + b + "/testScripts/2\n"));
			// The uploaded file must match a new generation of the first test case's code exactly.
			assertEquals(Yggdrasil.getTestGenerator(f.yggdrasil).generateAll(Yggdrasil.getTestCases(f.yggdrasil)).get(0),
					get(b + "/files/testcase0"));
		} finally {
			qm.stop();
		}
	}

	@Test
	public void tellsTheUserWhenTheSuiteUpdateFails() throws Exception {
		final QmServer qm = QmServer.start(0), other = QmServer.start(0);
		try {
			f.inspector.oslcBacked.connect(qm.getBase() + "/catalog");
			// the suite is created on one server, its update goes to another that does not know it
			final URI[] bases = { URI.create(qm.getBase() + "/testSuites"), URI.create(other.getBase() + "/testSuites") };
			final int[] calls = { 0 };
			f.inspector.oslcBacked.testSuiteService.queryCapability = new QueryCapability() {
				@Override
				public URI getQueryBase() {
					// The first call returns the connected server's base and every later call the
					// other server's, because Math.min keeps the index at 1. The suite is created
					// on one server and updated on the other, which answers 404.
					return bases[Math.min(calls[0]++, 1)];
				}
			};
			onEdt(() -> f.yggdrasil.outputOslcAction.actionPerformed(null));
			assertEquals("Test suite update failed: HTTP 404", f.messages.get(f.messages.size() - 1));
		} finally {
			qm.stop();
			other.stop();
		}
	}

	@Test
	public void tellsTheUserWhenNotConnected() throws Exception {
		onEdt(() -> f.yggdrasil.outputOslcAction.actionPerformed(null));
		// No server is connected, so this is the first recorded message; startsWith allows more
		// text after the sentence.
		assertTrue(f.messages.get(0).startsWith("OSLC Backend not connected."));
	}
}
