package com.talvitec.model.io2;

import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a .q file (UTF-8): per query an optional comment line "//comment", then the formula
 * line. Backslash and line breaks are escaped as \\, \n and \r; a formula starting with '/'
 * gets a leading backslash.
 */
public class QueryListStreamWriter
{
	private final OutputStream out;

	public QueryListStreamWriter(OutputStream out)
	{
		this.out = out;
	}

	/** Flushes but does not close the stream. */
	public void write(QueryList list) throws IOException
	{
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Query q : list) {
			// An empty comment writes no line, but a blank one still does.
			if (!q.getComment().isEmpty()) {
				w.write("//" + escape(q.getComment()) + "\n");
			}
			String formula = escape(q.getFormula());
			// Keeps a formula starting with "//" from reading as a comment, so "/x" is written as
			// "\/x".
			w.write((formula.startsWith("/") ? "\\" : "") + formula + "\n");
		}
		w.flush();
	}

	private static String escape(String s)
	{
		// Backslashes are escaped first, so the ones added for \n and \r are not doubled.
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}
}
