/*
 * Parses a model XML file with the DOM parser and builds a core2 Document from it: the global
 * texts, then each template with its locations, initial location and transitions, then all
 * queries. Location ids are mapped per template so that init and transitions can resolve their
 * references. A missing reference, a bad coordinate or a parse failure surfaces as an IOException
 * whose message names the file or the element. Each text is read through value(), which prefers an
 * attribute and falls back to the first child element's text.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.Template;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a model file: an <nta> element holding <declaration>, <template>s with <location>s, <init>
 * and <transition>s, <system> and <queries>. Each value is an attribute or a child element's text.
 */
public class DocumentReader
{
	public static Document read(File file) throws IOException
	{
		Element nta;
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Throws on fatal errors instead of printing them.
			builder.setErrorHandler(new DefaultHandler());
			nta = builder.parse(file).getDocumentElement();
		} catch (SAXParseException e) {
			// Parse errors carry their line, as in "model.xml:12: message".
			throw new IOException(file.getName() + ":" + e.getLineNumber() + ": " + e.getMessage(), e);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(file.getName() + ": " + e.getMessage(), e);
		}
		Document doc = new Document();
		doc.setProperty("#file", file);
		doc.setProperty("#name", file.getName());
		doc.setProperty("declaration", value(nta, "declaration", ""));
		doc.setProperty("system", value(nta, "system", ""));
		for (Element t : children(nta, "template")) {
			Template template = new Template(doc, value(t, "name", ""));
			template.setProperty("declaration", value(t, "declaration", ""));
			// Ids are local to one template, so a transition can only link locations of its own
			// template.
			HashMap<String, Location> ids = new HashMap<>();
			for (Element l : children(t, "location")) {
				String id = l.getAttribute("id");
				// An unnamed location goes by its id.
				Location loc = new Location(template, value(l, "name", id), number(l, "x"), number(l, "y"));
				// Only labels present in the file overwrite. Otherwise invariant keeps the
				// constructor's "" and the testcode labels stay absent.
				copy(l, loc, "invariant", "testcodeEnter", "testcodeExit");
				ids.put(id, loc);
			}
			// With several init elements the last wins; with none, getInit stays null.
			for (Element i : children(t, "init")) {
				template.setInit(location(ids, i, "ref"));
			}
			// Transitions are read after every location, so a reference may name a location listed
			// later in the file.
			for (Element e : children(t, "transition")) {
				Edge edge = new Edge(template, location(ids, e, "source"), location(ids, e, "target"));
				copy(e, edge, "guard", "synchronisation", "assignment", "testcode");
			}
		}
		for (Element qs : children(nta, "queries")) {
			for (Element q : children(qs, "query")) {
				// Queries from every queries element are appended in file order; each add notifies
				// the list's listeners.
				doc.getQueryList().add(new Query(value(q, "formula", ""), value(q, "comment", "")));
			}
		}
		return doc;
	}

	/* Sets the properties the element gives, leaving the others as they are. */
	private static void copy(Element from, com.talvitec.model.core2.Element to, String... names)
	{
		for (String name : names) {
			String v = value(from, name, null);
			if (v != null) {
				to.setProperty(name, v);
			}
		}
	}

	/**
	 * An attribute wins over a child element of the same name: name="A" is used before a child
	 * name element.
	 */
	private static String value(Element e, String name, String absent)
	{
		if (e.hasAttribute(name)) {
			return e.getAttribute(name);
		}
		java.util.List<Element> c = children(e, name);
		// getTextContent joins all text below the child and does not trim it.
		return c.isEmpty() ? absent : c.get(0).getTextContent();
	}

	private static int number(Element e, String name) throws IOException
	{
		try {
			// A missing coordinate gives 0, and surrounding spaces are allowed: " 40 " gives 40,
			// while "4.5" throws.
			return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : 0;
		} catch (NumberFormatException x) {
			throw new IOException("Bad " + name + " of location " + e.getAttribute("id"));
		}
	}

	private static Location location(HashMap<String, Location> ids, Element e, String attr) throws IOException
	{
		Location l = ids.get(e.getAttribute(attr));
		if (l == null) {
			// An unresolved reference fails the whole read rather than producing an edge or init
			// with a null location.
			throw new IOException("Unknown location '" + e.getAttribute(attr) + "' in <" + e.getTagName() + " " + attr + ">");
		}
		return l;
	}

	private static java.util.List<Element> children(Element e, String tag)
	{
		java.util.ArrayList<Element> list = new java.util.ArrayList<>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Only direct children match, so an element with the tag nested deeper is not counted.
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag)) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}
}
