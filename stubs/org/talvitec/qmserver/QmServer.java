// STAND-IN: a small quality-management (QM) server for trying the OSLC upload; not a real QM server.
package org.talvitec.qmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.util.ResourceUtils;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;

/**
 * Stand-in QM server on 127.0.0.1: serves a catalog with one QM service provider whose query bases
 * take POSTed test suites, cases and scripts (each gets a new URI), takes suite updates (PUT) and
 * file uploads (PUT /files/NAME), and lists everything it holds at its root.
 * Start: java org.talvitec.qmserver.QmServer PORT (catalog: http://127.0.0.1:PORT/catalog).
 */
public final class QmServer {
	private static final String QM = "http://open-services.net/ns/qm#";
	private static final String[] KINDS = { "testSuites", "testCases", "testScripts" };
	private static final String[] TYPES = { "TestSuite", "TestCase", "TestScript" };

	private final Map<String, Model> resources = new LinkedHashMap<>();
	private final Map<String, String> files = new LinkedHashMap<>();
	private String base;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		System.out.println("QM stand-in: " + start(Integer.parseInt(args[0])).base + "/catalog");
	}

	/** Starts a server on the given loopback port (0: a free one). */
	public static QmServer start(int port) throws IOException {
		final QmServer qm = new QmServer();
		qm.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		qm.base = "http://127.0.0.1:" + qm.server.getAddress().getPort();
		qm.server.createContext("/", qm::handle);
		qm.server.start();
		return qm;
	}

	public String getBase() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		final String path = x.getRequestURI().getPath(), method = x.getRequestMethod(), uri = base + path;
		final byte[] body = x.getRequestBody().readAllBytes();
		try {
			if (method.equals("GET") && path.equals("/")) {
				reply(x, 200, "text/plain", listing());
			} else if (method.equals("GET") && path.equals("/catalog")) {
				reply(x, 200, "application/rdf+xml", catalog());
			} else if (path.startsWith("/files/") && method.equals("PUT")) {
				files.put(path.substring(7), new String(body, StandardCharsets.UTF_8));
				x.getResponseHeaders().set("Location", uri);
				reply(x, 201, "text/plain", uri);
			} else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
				reply(x, 200, "text/plain", files.get(path.substring(7)));
			} else if (method.equals("POST") && kind(path) >= 0) {
				final Model m = read(body);
				final String id = uri + "/" + (resources.size() + 1);
				ResourceUtils.renameResource(subject(m, TYPES[kind(path)]), id);
				resources.put(id, m);
				x.getResponseHeaders().set("Location", id);
				reply(x, 201, "application/rdf+xml", write(m));
			} else if (method.equals("PUT") && (kind(path) >= 0 || resources.containsKey(uri))) {
				final Model m = read(body);
				final Resource r = subject(m, null);
				if (!r.isURIResource() || !resources.containsKey(r.getURI())) {
					reply(x, 404, "text/plain", "unknown resource");
					return;
				}
				resources.put(r.getURI(), m);
				reply(x, 200, "application/rdf+xml", write(m));
			} else if (method.equals("GET") && resources.containsKey(uri)) {
				reply(x, 200, "application/rdf+xml", write(resources.get(uri)));
			} else {
				reply(x, 404, "text/plain", "not found: " + path);
			}
		} catch (RuntimeException e) {
			reply(x, 400, "text/plain", String.valueOf(e));
		}
	}

	private static int kind(String path) {
		return java.util.Arrays.asList(KINDS).indexOf(path.substring(1));
	}

	/** The resource typed oslc_qm:TYPE (any QM type when type is null), or null. */
	private static Resource subject(Model m, String type) {
		for (Statement s : m.listStatements(null, RDF.type, (Resource) null).toList()) {
			final String t = s.getResource().getURI();
			if (t != null && (type == null ? t.startsWith(QM) : t.equals(QM + type))) {
				return s.getSubject();
			}
		}
		throw new IllegalArgumentException("no oslc_qm:" + (type == null ? "resource" : type) + " in the request");
	}

	private Model read(byte[] body) {
		final Model m = ModelFactory.createDefaultModel();
		m.read(new java.io.ByteArrayInputStream(body), base, "RDF/XML");
		return m;
	}

	private static String write(Model m) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.write(out, "RDF/XML");
		return out.toString(StandardCharsets.UTF_8);
	}

	private String catalog() {
		final StringBuilder s = new StringBuilder("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:oslc=\"http://open-services.net/ns/core#\" xmlns:dcterms=\"http://purl.org/dc/terms/\">\n"
				+ "<oslc:ServiceProviderCatalog rdf:about=\"" + base + "/catalog\"><dcterms:title>QM stand-in</dcterms:title>\n"
				+ "<oslc:serviceProvider><oslc:ServiceProvider rdf:about=\"" + base + "/provider\"><dcterms:title>QM</dcterms:title>\n"
				+ "<oslc:service><oslc:Service><oslc:domain rdf:resource=\"" + QM + "\"/>\n");
		for (int i = 0; i < KINDS.length; i++) {
			s.append("<oslc:queryCapability><oslc:QueryCapability><dcterms:title>").append(KINDS[i])
			.append("</dcterms:title><oslc:queryBase rdf:resource=\"").append(base).append('/').append(KINDS[i])
			.append("\"/><oslc:resourceType rdf:resource=\"").append(QM).append(TYPES[i])
			.append("\"/></oslc:QueryCapability></oslc:queryCapability>\n");
		}
		return s.append("</oslc:Service></oslc:service></oslc:ServiceProvider></oslc:serviceProvider>\n"
				+ "</oslc:ServiceProviderCatalog></rdf:RDF>\n").toString();
	}

	/** Every stored resource with its type, title and links, then every uploaded file. */
	private String listing() {
		final StringBuilder s = new StringBuilder("QM stand-in, catalog " + base + "/catalog\n");
		for (Map.Entry<String, Model> e : resources.entrySet()) {
			final Resource r = e.getValue().getResource(e.getKey());
			s.append(e.getKey()).append(' ').append(r.getPropertyResourceValue(RDF.type).getLocalName())
			.append(" \"").append(r.hasProperty(DCTerms.title) ? r.getProperty(DCTerms.title).getString() : "").append("\"\n");
			for (Statement st : r.listProperties().toList()) {
				if (st.getObject().isURIResource() && !st.getPredicate().equals(RDF.type)) {
					s.append("  ").append(st.getPredicate().getLocalName()).append(" -> ").append(st.getResource().getURI()).append('\n');
				}
			}
		}
		for (Map.Entry<String, String> e : files.entrySet()) {
			s.append(base).append("/files/").append(e.getKey()).append(" (").append(e.getValue().length()).append(" characters)\n");
		}
		return s.toString();
	}

	private static void reply(HttpExchange x, int status, String type, String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		x.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}
}
