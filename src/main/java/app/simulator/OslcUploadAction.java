/*
 * Uploads the generated test cases to a connected OSLC quality management backend. The action
 * first checks that each registry, catalog and service reference on the inspector's backend is
 * set. It then creates one test suite. For each generated test case text it uploads a file, then a
 * test script pointing at that file, then a test case linked to both the suite and the script. The
 * local suite collects a link to each created case and is sent once more as an update at the end,
 * and the HTTP status of that update decides the final message.
 */
package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.handlers.ClientHandler;
import org.eclipse.lyo.oslc4j.client.OslcRestClient;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.talvitec.oslc.qm.TalvitecTestCase;
import org.talvitec.oslc.qm.TalvitecTestScript;
import org.talvitec.oslc.qm.TalvitecTestSuite;

public final class OslcUploadAction extends AbstractAction {
    private Yggdrasil yggdrasil;

    public OslcUploadAction(Yggdrasil yggdrasil) {
    	super();
		this.yggdrasil = yggdrasil;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
		OslcBackend backend = Yggdrasil.getInspector(yggdrasil).oslcBacked;
        // All six references must be non-null; a missing one means the backend was never set up,
        // so the action stops here with a hint dialog and sends nothing.
        if (!(backend.registry != null && backend.catalog != null && backend.serviceProvider != null
        		&& backend.testSuiteService != null && backend.testCaseService != null
        		&& backend.testScriptService != null)) {
            JOptionPane.showMessageDialog(yggdrasil, "OSLC Backend not connected." +
            		" Please go to menu item 'OSLC' -> 'Setup OSLC Registry'");
            return;
        }

        // Upload Test Suite 
        TalvitecTestSuite testsuite = new TalvitecTestSuite();
        testsuite.setShortTitle("Test Suite");
        testsuite.setTitle("Test Suite");

		try {
			// The server's returned copy replaces the local suite, so later links use the URI it
			// assigned through getAbout.
			testsuite = (TalvitecTestSuite) new OslcRestClient(backend.providers,
					backend.testSuiteService.queryCapability.getQueryBase().toString(),
					"application/rdf+xml", 15000, new ClientHandler[0]).addOslcResource(testsuite);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw e;
		}

		// Renders each stored test case into its final text with header and trailer; each list
		// entry is one case's content.
		final ArrayList tcans = Yggdrasil.getTestGenerator(yggdrasil).generateAll(Yggdrasil.getTestCases(yggdrasil));
		// Starts at -1 and is raised before use, so the first case is named testcase0; a skipped
		// case still uses up its number, leaving a gap in the names.
		int i = -1;
		for (final String content : (ArrayList<String>) tcans) {
			i += 1;
			final String filename = "testcase" + i;

			// 1. Upload test script file
			URL doorsfileurl = null;
			try {
				doorsfileurl = backend.uploadFile(filename, content);
			} catch (IOException e) {
				Logger.getLogger(Yggdrasil.class.getName()).log(Level.SEVERE, null, e);
				System.out.println("ERROR uploading file: " + filename);
				continue;
			}

	        // 2. Upload test script
			TalvitecTestScript testscript = new TalvitecTestScript();
			testscript.setShortTitle(filename);
			testscript.setTitle(filename);
			try {
				testscript.setSource(new Link(doorsfileurl.toURI(), filename));
			} catch (URISyntaxException e) {
				Logger.getLogger(Yggdrasil.class.getName()).log(Level.SEVERE, null, e);
				System.out.println("ERROR parsing URL: " + doorsfileurl.toString());
				continue;
			}
		    // The script must exist on the server before the test case is built, because the case
		    // links to the script's assigned URI.
		    testscript = (TalvitecTestScript) new OslcRestClient(backend.providers,
		    		backend.testScriptService.queryCapability.getQueryBase().toString(),
		    		"application/rdf+xml", 15000, new ClientHandler[0]).addOslcResource(testscript);

	        // 3. Upload test case
			TalvitecTestCase testcase = new TalvitecTestCase();
			testcase.setShortTitle(filename);
			testcase.setTitle(filename);
			testcase.setContext(new Link(testsuite.getAbout(), testsuite.getShortTitle()));
			testcase.addUsesTestScript(new Link(testscript.getAbout(), testscript.getShortTitle()));
		    testcase = (TalvitecTestCase) new OslcRestClient(backend.providers,
		    		backend.testCaseService.queryCapability.getQueryBase().toString(),
		    		"application/rdf+xml", 15000, new ClientHandler[0]).addOslcResource(testcase);

			// 4. Add test suite attribute with test suite link
			testsuite.addUsesTestCase(new Link(testcase.getAbout(), testcase.getShortTitle()));
	    }

		// Update test suite to use all the created test cases
        ClientResponse response = new OslcRestClient(backend.providers,
        		backend.testSuiteService.queryCapability.getQueryBase().toString(),
        		"application/rdf+xml", 15000, new ClientHandler[0]).updateOslcResourceReturnClientResponse(testsuite);
        int sc = response.getStatusCode();
        // Only status 200 or 201 yields a suite parsed from the response; any other, for example
        // 500, leaves it null, so the dialog reads "Test suite update failed: HTTP 500".
        testsuite = ( 200 == sc ||201 == sc )? (TalvitecTestSuite)response.getEntity(testsuite.getClass()) : null;
        if (testsuite == null)
        	System.out.println("update test suite failed!");

        JOptionPane.showMessageDialog(yggdrasil, testsuite == null ? "Test suite update failed: HTTP " + sc : "Test suite successfully uploaded.");
    }
}
