package app.simulator;

import com.talvitec.gui.SystemInspector;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.swing.JOptionPane;

import org.eclipse.lyo.oslc4j.client.OslcRestClient;
import org.eclipse.lyo.oslc4j.client.ServiceProviderRegistryClient;
import org.eclipse.lyo.oslc4j.core.model.OslcMediaType;
import org.eclipse.lyo.oslc4j.core.model.QueryCapability;
import org.eclipse.lyo.oslc4j.core.model.Service;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.eclipse.lyo.oslc4j.core.model.ServiceProviderCatalog;
import org.eclipse.lyo.oslc4j.provider.jena.JenaProvidersRegistry;

/**
 * The connection to an OSLC quality-management server: the catalog, its QM service provider and
 * the services for test suites, test cases and test scripts. All stay null until setup succeeds.
 */
public final class OslcBackend {
	/** A QM service with the query capability of one resource type */
	public static final class QmService {
		public Service service;
		public QueryCapability queryCapability;
	}

	private static final String QM = "http://open-services.net/ns/qm#";

	public final Set<Class<?>> providers = JenaProvidersRegistry.getProviders();
	public ServiceProviderRegistryClient registry;
	public ServiceProviderCatalog catalog;
	public ServiceProvider serviceProvider;
	public QmService testSuiteService, testCaseService, testScriptService;
	private URI catalogUri;

	/** Asks the catalog URL and discovers the QM services; a failure is reported and leaves the backend unset */
	public static void setup(final SystemInspector inspector) {
		final String url = JOptionPane.showInputDialog(inspector, "Service provider catalog URL:");
		// Cancelling the dialog or entering blank text leaves the backend as it was.
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		try {
			inspector.oslcBacked.connect(url.trim());
			JOptionPane.showMessageDialog(inspector, "Connected to " + inspector.oslcBacked.serviceProvider.getAbout());
		} catch (Exception e) {
			// Any failure is only reported. connect has already cleared the fields, so the backend
			// stays unset.
			JOptionPane.showMessageDialog(inspector, "OSLC setup failed: " + e.getMessage(), "OSLC", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Discovers catalog, service provider and the three QM services at the given catalog URL */
	public void connect(final String url) throws IOException {
		// Cleared first so a failed attempt never leaves a previous connection half set.
		registry = null;
		catalog = null;
		serviceProvider = null;
		testSuiteService = testCaseService = testScriptService = null;
		final ServiceProviderRegistryClient r = new ServiceProviderRegistryClient(providers, OslcMediaType.APPLICATION_RDF_XML, url);
		final ServiceProviderCatalog c = r.getServiceProviderCatalog();
		if (c == null) {
			throw new IOException("No service provider catalog at " + url);
		}
		for (ServiceProvider sp : c.getServiceProviders()) {
			// A provider given only by reference is fetched
			if (sp.getServices().length == 0 && sp.getAbout() != null) {
				sp = new OslcRestClient(providers, sp.getAbout(), OslcMediaType.APPLICATION_RDF_XML).getOslcResource(ServiceProvider.class);
			}
			final QmService[] found = new QmService[3];
			// A provider that could not be fetched counts as having no services.
			for (final Service s : sp == null ? new Service[0] : sp.getServices()) {
				// String.valueOf turns a null domain into "null", which never matches the QM
				// domain.
				for (final QueryCapability q : QM.equals(String.valueOf(s.getDomain())) ? s.getQueryCapabilities() : new QueryCapability[0]) {
					for (final URI type : q.getResourceTypes()) {
						// Positions 0, 1 and 2 match found[] and the suite, case and script
						// fields. A later capability for the same type replaces an earlier one.
						final int i = java.util.Arrays.asList(QM + "TestSuite", QM + "TestCase", QM + "TestScript").indexOf(type.toString());
						if (i >= 0) {
							found[i] = new QmService();
							found[i].service = s;
							found[i].queryCapability = q;
						}
					}
				}
			}
			// The first provider offering all three types wins. The fields are assigned only here,
			// all together.
			if (found[0] != null && found[1] != null && found[2] != null) {
				testSuiteService = found[0];
				testCaseService = found[1];
				testScriptService = found[2];
				serviceProvider = sp;
				catalog = c;
				registry = r;
				catalogUri = URI.create(url);
				return;
			}
		}
		throw new IOException("No QM service provider for test suites, test cases and test scripts at " + url);
	}

	/** PUTs the content as a text file next to the catalog; returns the file's URL */
	public URL uploadFile(final String name, final String content) throws IOException {
		// Valid only after connect succeeded, since catalogUri is set only then. A catalog at
		// .../oslc/catalog gives .../oslc/files/name. URLEncoder turns spaces into "+".
		final URL url = catalogUri.resolve("files/" + URLEncoder.encode(name, "UTF-8")).toURL();
		final HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		// The body is written and closed before the response code is read. Only 200 and 201 count
		// as success.
		final int status = c.getResponseCode();
		if (status != 200 && status != 201) {
			throw new IOException("Upload of " + name + " failed: HTTP " + status);
		}
		final String location = c.getHeaderField("Location");
		// A relative Location is resolved against the upload URL. Without one, the upload URL
		// itself is returned.
		return location == null ? url : new URL(url, location);
	}
}
