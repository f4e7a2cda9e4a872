/*
 * Reads small model files through DocumentReader and checks the document's properties, templates,
 * locations, edges and their XPaths. The model helper wraps the given templates in a fixed
 * declaration, a one-process system and one query, and writes them to a temporary file. A
 * reference to an unknown location and a file that is not well formed must each end in an
 * IOException.
 */
package com.talvitec.model.io2;

import static org.junit.Assert.*;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;

public class DocumentReaderTest
{
	/**
	 * The file is deleted when the JVM exits; the templates text goes between the declaration and
	 * the system.
	 */
	private static File model(String templates) throws IOException
	{
		File file = File.createTempFile("model", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<nta><declaration>int x = 0; clock c; chan a;</declaration>" + templates
			+ "<system>P1 = P(); system P1;</system>"
			+ "<queries><query formula=\"E&lt;&gt; P1.B\" comment=\"reach B\"/></queries></nta>");
		return file;
	}

	@Test
	public void readsModel() throws IOException
	{
		File file = model("<template name=\"P\"><declaration>int y;</declaration>"
			+ "<location id=\"p0\" name=\"A\" x=\"50\" y=\"60\" invariant=\"c &lt;= 5\" testcodeEnter=\"go();\"/>"
			+ "<location id=\"p1\" x=\"150\" y=\"50\"/><init ref=\"p1\"/>"
			+ "<transition source=\"p0\" target=\"p1\" guard=\"c &gt;= 2\" synchronisation=\"a!\"/>"
			+ "<transition source=\"p1\" target=\"p0\" testcode=\"t();\"/></template>");
		Document doc = DocumentReader.read(file);
		assertEquals(file, doc.getPropertyValue("#file"));
		assertEquals(file.getName(), doc.getPropertyValue("#name"));
		assertEquals("int x = 0; clock c; chan a;", doc.getPropertyValue("declaration"));
		assertEquals("/nta/declaration", doc.getProperty("declaration").getXPath());
		assertEquals("P1 = P(); system P1;", doc.getPropertyValue("system"));
		assertEquals("reach B", doc.getQueryList().get(0).getComment());
		Template p = doc.getTemplates().get(0);
		assertEquals("P", p.getName());
		assertEquals("int y;", p.getPropertyValue("declaration"));
		Location a = p.getLocations().get(0), b = p.getLocations().get(1);
		// The init points to the second location, so the first one is not taken as initial by
		// default.
		assertEquals(b, p.getInit());
		assertEquals(60, a.getY());
		assertEquals("c <= 5", a.getPropertyValue("invariant"));
		// A missing invariant reads as an empty value, while a missing test code label has no
		// property at all.
		assertEquals("", b.getPropertyValue("invariant"));
		assertEquals("go();", a.getProperty("testcodeEnter").getValue());
		assertNull(a.getProperty("testcodeExit"));
		// A location without a name takes its id as its name, which also names the edge "A -> p1".
		assertEquals("p1", b.getName());
		Edge e = p.getEdges().get(0), back = p.getEdges().get(1);
		assertEquals("A -> p1", e.getName());
		assertEquals("c >= 2", e.getPropertyValue("guard"));
		assertEquals("", e.getPropertyValue("assignment"));
		assertNull(e.getProperty("testcode"));
		assertEquals(a, back.getTarget());
		// XPath indices count from 1: the second transition of the first template.
		assertEquals("/nta/template[1]/transition[2]/label[@kind='testcode']", back.getProperty("testcode").getXPath());
		assertEquals("/nta/template[1]/location[1]/label[@kind='invariant']", a.getProperty("invariant").getXPath());
	}

	@Test(expected = IOException.class)
	public void unknownLocationRefused() throws IOException
	{
		// The edge targets q, which no location declares.
		DocumentReader.read(model("<template name=\"P\"><location id=\"p0\"/><transition source=\"p0\" target=\"q\"/></template>"));
	}

	@Test(expected = IOException.class)
	public void malformedFileRefused() throws IOException
	{
		// The unclosed template element makes the XML malformed.
		DocumentReader.read(model("<template>"));
	}
}
