/*
 * Loads a list of queries from a URL, reading the text as UTF-8 one line at a time. A line
 * starting with "//" holds the comment for the next query; any other line becomes a query with
 * that comment, and the comment then resets to empty. Both texts go through unescape, which turns
 * a backslash followed by n or r into a line break.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a .q file in the format of QueryListStreamWriter.
 */
public class QueryListURLReader
{
	private final URL url;

	public QueryListURLReader(URL url)
	{
		this.url = url;
	}

	public QueryList read() throws IOException
	{
		QueryList list = new QueryList();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			String line, comment = "";
			while ((line = in.readLine()) != null) {
				if (line.startsWith("//")) {
					// A second comment line before a query replaces the first, so only the last
					// one reaches the query.
					comment = unescape(line.substring(2));
				} else {
					list.add(new Query(unescape(line), comment));
					comment = "";
				}
			}
		}
		return list;
	}

	private static String unescape(String s)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash followed by any other character yields that character, so a doubled
			// backslash gives one backslash; a backslash at the very end is kept as it is.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			b.append(c);
		}
		return b.toString();
	}
}
